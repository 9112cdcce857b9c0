/*
 * Default theme, packed by the build as the asset paylayout/customtheme.jar: a downloaded theme
 * replaces these classes.
 */
package com.app.pay.gui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

/**
 * 默认支付界面：主题图片 logo.png 和每个参数一行。
 */
public class CustomPaymentLayout extends PaymentLayoutModel {

    @Override
    protected String getThemeVersion() {
        // Version string that the default theme reports to PaymentLayoutModel.
        return "1.0";
    }

    @Override
    protected View getView() {
        // Vertical stack with the logo first, then one text row per parameter in the map's
        // iteration order.
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp on each side, turned into pixels by dp2px.
        layout.setPadding(dp2px(16), dp2px(16), dp2px(16), dp2px(16));
        ImageView logo = new ImageView(mContext);
        logo.setImageBitmap(getBitmap("logo.png"));
        layout.addView(logo);
        // With null params the view holds only the logo.
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                TextView text = new TextView(mContext);
                text.setText(entry.getKey() + ": " + entry.getValue());
                layout.addView(text);
            }
        }
        return layout;
    }
}
