package com.app.pay.gui;

/**
 * 皮肤类的标记接口，主题和应用的皮肤类实现它。
 */
public interface ICustomSkin {
}
