package com.app.pay.gui.skin;

import com.app.pay.gui.ICustomSkin;

/** 默认主题的皮肤。 */
public class CustomConfirmSkin implements ICustomSkin {
}
