/*
 * Describes a business-card layout: six text elements, background drawable ids and a photo centre,
 * all as fractions of a 1664 by 1056 card. Subclasses fill the package-private fields in their
 * constructors through newTextStyle(), a reused builder that is reset to defaults on each call.
 * Its setPosition turns pixel values into fractions before build() creates a CardElement.
 */
package com.huawei.av80.printer_honor.ui.businesscard.template;

import android.graphics.Color;
import android.graphics.PointF;
import android.text.Layout;

public abstract class CardTemplate {

    CardElement nameElement;
    CardElement titleElement;
    CardElement companyElement;
    CardElement addressElement;
    CardElement phoneElement;
    CardElement emailElement;

    /**
     * build() draws entry 0; any further entries are choices for setBackgroundIndex.
     */
    int[] backgroundResources;

    /**
     * Centre of the photo as fractions of card width and height.
     */
    PointF photoPosition;

    private TextStyle textStyleBuilder;

    public CardElement getNameElement() {
        return nameElement;
    }

    public CardElement getTitleElement() {
        return titleElement;
    }

    public CardElement getCompanyElement() {
        return companyElement;
    }

    public CardElement getAddressElement() {
        return addressElement;
    }

    public CardElement getPhoneElement() {
        return phoneElement;
    }

    public CardElement getEmailElement() {
        return emailElement;
    }

    public int[] getBackgroundResources() {
        return backgroundResources;
    }

    public PointF getPhotoPosition() {
        return photoPosition;
    }

    /**
     * No template shown overrides it; BusinessCardCreator divides it by its scale to size the
     * photo.
     */
    public float getAspectRatio(){
        return 0.37878788f;
    }

    /**
     * Inner, non-static class, so it is created only through a template instance. Its fields stay
     * package-visible and mutable so subclasses can adjust a parent's elements after super().
     */
    public class CardElement{

        team.uptech.motionviews.viewmodel.Font style;
        PointF position;
        float scale;
        int maxLines;
        int maxLength;

        CardElement(team.uptech.motionviews.viewmodel.Font style, PointF position, float scale, int maxLines, int maxLength){
            this.style = style;
            this.position = position;
            this.scale = scale;
            this.maxLines = maxLines;
            this.maxLength = maxLength;
        }

        public team.uptech.motionviews.viewmodel.Font getStyle() {
            return style;
        }

        public PointF getPosition() {
            return position;
        }

        public float getScale() {
            return scale;
        }

        public int getMaxLines() {
            return maxLines;
        }

        public int getMaxLength() {
            return maxLength;
        }
    }

    /**
     * Returns the same builder each time after reset(), so each chain must reach build() before
     * the next call. Elements still share nothing, because reset and setPosition make new PointF
     * objects and build makes a new Font.
     */
    TextStyle newTextStyle(){
        if(textStyleBuilder == null){
            textStyleBuilder = new TextStyle();
        }
        return textStyleBuilder.reset();
    }

    class TextStyle {

        int color;
        float fontSize;

        Layout.Alignment alignment;
        String fontName;
        int outlineWidth;

        PointF position;
        float scale;

        int maxLines;
        int maxLength;

        TextStyle setColor(int color){
            this.color = color;
            return this;
        }

        TextStyle setFontSize(float fontSize){
            this.fontSize = fontSize;
            return this;
        }

        TextStyle setAlignment(Layout.Alignment alignment){
            this.alignment = alignment;
            return this;
        }

        TextStyle setMaxLines(int maxLines){
            this.maxLines = maxLines;
            return this;
        }

        TextStyle setMaxLength(int maxLength){
            this.maxLength = maxLength;
            return this;
        }

        /**
         * Pixels become fractions: x over 1664, y over 1056, width over 1664, e.g. (698, 235, 794)
         * gives about (0.4195, 0.2225) and width 0.4772.
         */
        TextStyle setPosition(float x, float y, float scale) {
            this.position = new PointF(x / 1664, y / 1056);
            this.scale = scale / 1664;
            return this;
        }

        CardElement build(){
            return new CardElement(
                    new team.uptech.motionviews.viewmodel.Font(color, fontName, fontSize, alignment, outlineWidth),
                    position,
                    scale,
                    maxLines,
                    maxLength);
        }

        /**
         * Defaults: black bold text at 0.02704327 of card width, about 45 px, ALIGN_NORMAL, no
         * outline, one line, maxLength 0, position at the origin and full card width.
         */
        TextStyle reset(){
            color = Color.BLACK;
            fontName = "Bold";
            fontSize = 0.02704327f;
            alignment = Layout.Alignment.ALIGN_NORMAL;
            outlineWidth = 0;
            position = new PointF(0, 0);
            scale = 1f;
            maxLines = 1;
            maxLength = 0;
            return this;
        }
    }
}
