/*
 * Places the photo on the right, centred near (1270, 316) px, with text from x 114 px. Name and
 * title are 793 px wide at the top, and company, phone, email and address are 1436 px wide lower
 * down. Address and email may wrap to two lines, and setBackgroundIndex(1) swaps card_02 for
 * card_preview_02.
 */
package com.huawei.av80.printer_honor.ui.businesscard.template;

import android.graphics.PointF;

import com.huawei.av80.printer_honor.R;

class CardTemplate02 extends CardTemplate {

    CardTemplate02(){
        nameElement = newTextStyle()
                .setMaxLength(9)
                .setPosition(114f, 235f, 793f)
                .setFontSize(0.051682692f)
                .build();

        titleElement = newTextStyle()
                .setMaxLength(17)
                .setPosition(114f, 343f, 793f)
                .build();

        companyElement = newTextStyle()
                .setMaxLength(31)
                .setPosition(114f, 810f, 1436f)
                .setColor(-14113357)
                .build();

        addressElement = newTextStyle()
                .setMaxLength(62)
                .setPosition(114f, 871f, 1436f)
                .setMaxLines(2)
                .build();

        phoneElement = newTextStyle()
                .setMaxLength(55)
                .setPosition(114f, 649f, 1436f)
                .build();

        emailElement = newTextStyle()
                .setMaxLength(118)
                .setPosition(114f, 708f, 1436f)
                .setMaxLines(2)
                .build();

        backgroundResources = new int[]{R.drawable.card_02, R.drawable.card_preview_02};

        photoPosition = new PointF(0.76322114f, 0.29924244f);
    }
}
