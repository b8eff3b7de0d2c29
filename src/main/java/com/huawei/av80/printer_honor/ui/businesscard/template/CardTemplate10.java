/*
 * Laid out like CardTemplate08 but flipped left to right. The white text column starts at x 874 px
 * and sits 126 px lower, beginning at y 211 px. The photo is on the left, centred near (397, 370)
 * px, and the centred black company line starts at x 79 px. Address wraps up to six lines and
 * email up to two, and setBackgroundIndex(1) switches to card_preview_10.
 */
package com.huawei.av80.printer_honor.ui.businesscard.template;

import android.graphics.PointF;
import android.text.Layout;

import com.huawei.av80.printer_honor.R;

class CardTemplate10 extends CardTemplate {

    CardTemplate10(){
        nameElement = newTextStyle()
                .setMaxLength(7)
                .setPosition(874f, 211f, 629f)
                .setColor(0xffffffff)
                .setFontSize(0.051682692f)
                .build();

        titleElement = newTextStyle()
                .setMaxLength(13)
                .setPosition(874f, 319f, 629f)
                .setColor(0xffffffff)
                .build();

        companyElement = newTextStyle()
                .setMaxLength(14)
                .setPosition(79f, 745f, 635f)
                .setColor(0xff000000)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .build();

        addressElement = newTextStyle()
                .setMaxLength(78)
                .setPosition(874f, 672f, 629f)
                .setColor(0xffffffff)
                .setMaxLines(6)
                .build();

        phoneElement = newTextStyle()
                .setMaxLength(24)
                .setPosition(874f, 486f, 629f)
                .setColor(0xffffffff)
                .build();

        emailElement = newTextStyle()
                .setMaxLength(51)
                .setPosition(874f, 544f, 629f)
                .setColor(0xffffffff)
                .setMaxLines(2)
                .build();

        backgroundResources = new int[]{R.drawable.card_10, R.drawable.card_preview_10};

        photoPosition = new PointF(0.23828125f, 0.35037878f);
    }
}
