package com.app.pay.gui;

/**
 * 默认主题的支付确认界面，与支付界面相同。
 */
public class CustomPayConfirmLayout extends CustomPaymentLayout {
}
