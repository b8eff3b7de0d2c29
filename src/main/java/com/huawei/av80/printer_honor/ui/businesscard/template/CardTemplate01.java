/*
 * Places the photo on the left, centred near (357, 316) px, and stacks all six text blocks in a
 * column from x 698 px, 794 px wide, on the card_01 background. The name uses the larger
 * 0.051682692 size, about 86 px. The address may wrap to three lines and the email to two, while
 * the company line gets its own color.
 */
package com.huawei.av80.printer_honor.ui.businesscard.template;

import android.graphics.PointF;

import com.huawei.av80.printer_honor.R;

class CardTemplate01 extends CardTemplate {

    CardTemplate01(){
        nameElement = newTextStyle()
                .setMaxLength(9)
                .setPosition(698f, 235f, 794f)
                .setFontSize(0.051682692f)
                .build();

        titleElement = newTextStyle()
                .setMaxLength(17)
                .setPosition(698f, 343f, 794f)
                .build();

        companyElement = newTextStyle()
                .setMaxLength(17)
                .setPosition(698f, 764f, 794f)
                .setColor(0xff054173)
                .build();

        addressElement = newTextStyle()
                .setMaxLength(51)
                .setPosition(698f, 822f, 794f)
                .setMaxLines(3)
                .build();

        phoneElement = newTextStyle()
                .setMaxLength(30)
                .setPosition(698f, 608f, 794f)
                .build();

        emailElement = newTextStyle()
                .setMaxLength(65)
                .setPosition(698f, 666f, 794f)
                .setMaxLines(2)
                .build();

        backgroundResources = new int[]{R.drawable.card_01};

        photoPosition = new PointF(0.21454327f, 0.29924244f);
    }
}
