/*
 * Reuses CardTemplate02's layout with another company text color and its own pair of backgrounds.
 */
package com.huawei.av80.printer_honor.ui.businesscard.template;

import com.huawei.av80.printer_honor.R;

class CardTemplate06 extends CardTemplate02 {

    CardTemplate06(){
        super();
        companyElement.style.setColor(-2802891);
        backgroundResources = new int[]{R.drawable.card_06, R.drawable.card_preview_06};
    }
}
