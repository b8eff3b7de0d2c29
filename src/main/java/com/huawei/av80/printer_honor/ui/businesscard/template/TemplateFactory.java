/*
 * Maps a drawable id to a new template: each card id and its matching gallery_namecard id give the
 * same template class, ten pairs in all. Any other id falls to the default branch and returns
 * null, so callers must check the result before building a card.
 */
package com.huawei.av80.printer_honor.ui.businesscard.template;

import com.huawei.av80.printer_honor.R;

public class TemplateFactory {
    public static CardTemplate createTemplate(int cardId){
        // A new instance per call matters because BusinessCardCreator writes fitted font sizes
        // back into the template, and a shared one would carry them over.
        CardTemplate template = null;
        // Switching on R.drawable ids needs them to be compile-time constants, which they are in
        // an application module but not in an Android library module.
        switch (cardId){
            case R.drawable.card_01:
            case R.drawable.gallery_namecard_01:
                template = new CardTemplate01();
                break;
            case R.drawable.card_02:
            case R.drawable.gallery_namecard_02:
                template = new CardTemplate02();
                break;
            case R.drawable.card_03:
            case R.drawable.gallery_namecard_03:
                template = new CardTemplate03();
                break;
            case R.drawable.card_04:
            case R.drawable.gallery_namecard_04:
                template = new CardTemplate04();
                break;
            case R.drawable.card_05:
            case R.drawable.gallery_namecard_05:
                template = new CardTemplate05();
                break;
            case R.drawable.card_06:
            case R.drawable.gallery_namecard_06:
                template = new CardTemplate06();
                break;
            case R.drawable.card_07:
            case R.drawable.gallery_namecard_07:
                template = new CardTemplate07();
                break;
            case R.drawable.card_08:
            case R.drawable.gallery_namecard_08:
                template = new CardTemplate08();
                break;
            case R.drawable.card_09:
            case R.drawable.gallery_namecard_09:
                template = new CardTemplate09();
                break;
            case R.drawable.card_10:
            case R.drawable.gallery_namecard_10:
                template = new CardTemplate10();
                break;
            default:break;
        }
        return template;
    }
}
