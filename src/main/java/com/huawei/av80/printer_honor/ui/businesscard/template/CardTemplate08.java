/*
 * Sets white name, title, phone, email and address in a left column from x 161 px, 629 px wide,
 * starting at y 85 px, with the photo on the right centred near (1270, 370) px. The company line
 * sits at the bottom right from x 947 px, 635 px wide, center-aligned in its own color. The
 * address may wrap to six lines and the email to two.
 */
package com.huawei.av80.printer_honor.ui.businesscard.template;

import android.graphics.PointF;
import android.text.Layout;

import com.huawei.av80.printer_honor.R;

class CardTemplate08 extends CardTemplate {

    CardTemplate08(){
        nameElement = newTextStyle()
                .setMaxLength(7)
                .setPosition(161f, 85f, 629f)
                .setColor(0xffffffff)
                .setFontSize(0.051682692f)
                .build();

        titleElement = newTextStyle()
                .setMaxLength(13)
                .setPosition(161f, 193f, 629f)
                .setColor(0xffffffff)
                .build();

        companyElement = newTextStyle()
                .setMaxLength(14)
                .setPosition(947f, 745f, 635f)
                .setColor(0xff4e2b08)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .build();

        addressElement = newTextStyle()
                .setMaxLength(78)
                .setPosition(161f, 546f, 629f)
                .setColor(0xffffffff)
                .setMaxLines(6)
                .build();

        phoneElement = newTextStyle()
                .setMaxLength(24)
                .setPosition(161f, 360f, 629f)
                .setColor(0xffffffff)
                .build();

        emailElement = newTextStyle()
                .setMaxLength(51)
                .setPosition(161f, 418f, 629f)
                .setColor(0xffffffff)
                .setMaxLines(2)
                .build();

        backgroundResources = new int[]{R.drawable.card_08};

        photoPosition = new PointF(0.76322114f, 0.35037878f);
    }
}
