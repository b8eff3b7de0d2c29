/*
 * Builds CardTemplate01's layout and then edits those fresh elements in place. The name turns
 * yellow and the company turns black and moves up to y 0.32575756, about 344 px. Title, phone and
 * email move down to about 407, 667 and 725 px.
 */
package com.huawei.av80.printer_honor.ui.businesscard.template;

import android.graphics.Color;

import com.huawei.av80.printer_honor.R;

class CardTemplate05 extends CardTemplate01 {

    CardTemplate05(){
        super();
        nameElement.style.setColor(Color.YELLOW);
        titleElement.position.y = 0.38541666f;
        companyElement.position.y = 0.32575756f;
        companyElement.style.setColor(Color.BLACK);
        phoneElement.position.y = 0.6316288f;
        emailElement.position.y = 0.686553f;
        backgroundResources = new int[]{R.drawable.card_05, R.drawable.card_preview_05};
    }
}
