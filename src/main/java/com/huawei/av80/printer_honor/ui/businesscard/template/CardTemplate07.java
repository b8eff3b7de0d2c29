/*
 * Reuses CardTemplate01's layout with another company text color and the single card_07
 * background.
 */
package com.huawei.av80.printer_honor.ui.businesscard.template;

import com.huawei.av80.printer_honor.R;

class CardTemplate07 extends CardTemplate01 {

    CardTemplate07(){
        super();
        companyElement.style.setColor(-16749641);
        backgroundResources = new int[]{R.drawable.card_07};
    }
}
