/*
 * Checks that TemplateFactory gives each of the ten printable card drawables and its matching
 * gallery thumbnail the same template class. It also checks that the ten classes all differ and
 * that a drawable outside the set gives null. A second test reads the fifth template's name style
 * and checks its colour and size. Robolectric runs both tests so that the R.drawable ids resolve.
 */
package com.huawei.av80.printer_honor.ui.businesscard.template;

import com.huawei.av80.printer_honor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class TemplateFactoryTest {

    @Test
    public void cardAndThumbnailGiveTheSameTemplateOfTenAndOthersNone() {
        int[] cards = {R.drawable.card_01, R.drawable.card_02, R.drawable.card_03, R.drawable.card_04, R.drawable.card_05,
                R.drawable.card_06, R.drawable.card_07, R.drawable.card_08, R.drawable.card_09, R.drawable.card_10};
        int[] thumbnails = {R.drawable.gallery_namecard_01, R.drawable.gallery_namecard_02, R.drawable.gallery_namecard_03,
                R.drawable.gallery_namecard_04, R.drawable.gallery_namecard_05, R.drawable.gallery_namecard_06,
                R.drawable.gallery_namecard_07, R.drawable.gallery_namecard_08, R.drawable.gallery_namecard_09,
                R.drawable.gallery_namecard_10};
        // The classes go into a set so that the final size check proves ten different templates,
        // not one class reused.
        Set<Class<?>> kinds = new HashSet<>();
        for (int i = 0; i < cards.length; i++) {
            CardTemplate template = TemplateFactory.createTemplate(cards[i]);
            // The test compares classes, not instances: a card and its thumbnail need only yield
            // the same kind of template.
            assertSame(template.getClass(), TemplateFactory.createTemplate(thumbnails[i]).getClass());
            // Each template's printable card is its first background.
            assertEquals(cards[i], template.getBackgroundResources()[0]);
            kinds.add(template.getClass());
        }
        assertEquals(10, kinds.size());
        // The plain gallery_namecard drawable, which has no number, belongs to no template, so the
        // factory answers null.
        assertNull(TemplateFactory.createTemplate(R.drawable.gallery_namecard));
    }

    @Test
    public void fifthTemplateHasAYellowNameAtTheNameSize() {
        CardTemplate.CardElement name = TemplateFactory.createTemplate(R.drawable.card_05).getNameElement();
        // Opaque yellow in ARGB. The size below is compared with a zero delta, so it must match
        // exactly.
        assertEquals(0xFFFFFF00, name.getStyle().getColor());
        assertEquals(0.051682692f, name.getStyle().getSize(), 0f);
    }
}
