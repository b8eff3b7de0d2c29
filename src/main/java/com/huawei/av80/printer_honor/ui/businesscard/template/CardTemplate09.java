/*
 * Reuses CardTemplate01's layout with another company text color and two backgrounds, card_09 and
 * card_preview_09.
 */
package com.huawei.av80.printer_honor.ui.businesscard.template;

import com.huawei.av80.printer_honor.R;

class CardTemplate09 extends CardTemplate01 {

    CardTemplate09(){
        super();
        companyElement.style.setColor(-16742502);
        backgroundResources = new int[]{R.drawable.card_09, R.drawable.card_preview_09};
    }
}
