package com.app.pay.gui;

/**
 * 默认主题的确认界面，与支付界面相同。
 */
public class CustomConfirmLayout extends CustomPaymentLayout {
}
