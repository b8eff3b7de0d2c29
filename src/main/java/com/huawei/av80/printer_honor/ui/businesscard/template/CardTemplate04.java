/*
 * Keeps CardTemplate02's right-side photo but moves the text to x 310 px and narrows it: 597 px
 * for name and title, 1240 px for the lower lines. The maxLength values drop to match, e.g. 6 for
 * the name. Address and email may wrap to two lines on the single card_04 background.
 */
package com.huawei.av80.printer_honor.ui.businesscard.template;

import android.graphics.PointF;

import com.huawei.av80.printer_honor.R;

class CardTemplate04 extends CardTemplate {

    CardTemplate04(){
        nameElement = newTextStyle()
                .setMaxLength(6)
                .setPosition(310f, 235f, 597f)
                .setFontSize(0.051682692f)
                .build();

        titleElement = newTextStyle()
                .setMaxLength(13)
                .setPosition(310f, 343f, 597f)
                .build();

        companyElement = newTextStyle()
                .setMaxLength(27)
                .setPosition(310f, 810f, 1240f)
                .setColor(-14113357)
                .build();

        addressElement = newTextStyle()
                .setMaxLength(54)
                .setPosition(310f, 871f, 1240f)
                .setMaxLines(2)
                .build();

        phoneElement = newTextStyle()
                .setMaxLength(47)
                .setPosition(310f, 649f, 1240f)
                .build();

        emailElement = newTextStyle()
                .setMaxLength(102)
                .setPosition(310f, 708f, 1240f)
                .setMaxLines(2)
                .build();

        backgroundResources = new int[]{R.drawable.card_04};

        photoPosition = new PointF(0.76322114f, 0.29924244f);
    }
}
