/*
 * Reuses CardTemplate01's layout, changing only the company text color and offering two
 * backgrounds.
 */
package com.huawei.av80.printer_honor.ui.businesscard.template;

import com.huawei.av80.printer_honor.R;

class CardTemplate03 extends CardTemplate01 {

    CardTemplate03(){
        super();
        companyElement.style.setColor(-13862037);
        backgroundResources = new int[]{R.drawable.card_03, R.drawable.card_preview_03};
    }
}
