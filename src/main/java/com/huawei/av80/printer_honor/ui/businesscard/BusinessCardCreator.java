/*
 * Renders a business card on an off-screen 1664 by 1056 MotionView as a photo, a template
 * background and six text stickers, then captures, rotates and saves the image as a JPEG. Callers
 * chain the setters for template, text lines, photo path and scale, then call build() before
 * setBackgroundIndex, captureThumbnail, rotate or saveTo, since those need the MotionView. rotate
 * and saveTo also need a captured thumbnail. release() recycles the thumbnail and frees the view.
 */
package com.huawei.av80.printer_honor.ui.businesscard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.huawei.av80.printer_honor.util.Logger;
import com.huawei.av80.printer_honor.ui.businesscard.template.CardTemplate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import team.uptech.motionviews.viewmodel.TextLayer;
import team.uptech.motionviews.widget.MotionView;
import team.uptech.motionviews.widget.entity.ImageEntity;
import team.uptech.motionviews.widget.entity.TextEntity;

public class BusinessCardCreator {

    private static final String TAG = "BusinessCardCreator";

    private Context context;

    private CardTemplate template;

    private MotionView motionView;

    private team.uptech.motionviews.utils.FontProvider fontProvider;

    /**
     * Line order maps to card fields as set in layoutElements: first name, second title, third
     * company, fourth address, fifth phone, sixth email.
     */
    private String firstLine;
    private String secondLine;
    private String thirdLine;
    private String fourthLine;
    private String fifthLine;
    private String sixthLine;
    private String photoPath;

    /**
     * Divides the template aspect ratio to give the photo's layer scale, e.g. 0.37878788 / 0.5 =
     * 0.75757576; left at 0 the division gives infinity.
     */
    private float scale;

    /**
     * Owned here; captureThumbnail and rotate recycle the bitmap they replace.
     */
    private Bitmap thumbnail;

    public BusinessCardCreator(Context context) {
        this.context = context;
    }

    public BusinessCardCreator setTemplate(CardTemplate template){
        this.template = template;
        return this;
    }

    public BusinessCardCreator setFirstLine(String firstLine){
        this.firstLine = firstLine;
        return this;
    }

    public BusinessCardCreator setSecondLine(String secondLine){
        this.secondLine = secondLine;
        return this;
    }

    public BusinessCardCreator setThirdLine(String thirdLine){
        this.thirdLine = thirdLine;
        return this;
    }

    public BusinessCardCreator setFourthLine(String fourthLine){
        this.fourthLine = fourthLine;
        return this;
    }

    public BusinessCardCreator setFifthLine(String fifthLine){
        this.fifthLine = fifthLine;
        return this;
    }

    public BusinessCardCreator setSixthLine(String sixthLine){
        this.sixthLine = sixthLine;
        return this;
    }

    public BusinessCardCreator setPhotoPath(String photoPath){
        this.photoPath = photoPath;
        return this;
    }

    public BusinessCardCreator setScale(float scale){
        this.scale = scale;
        return this;
    }

    /**
     * Each call makes a new MotionView and FontProvider, so elements from an earlier build are not
     * kept.
     */
    public BusinessCardCreator build(){
        layoutElements();
        return this;
    }

    /**
     * Swaps the background for the template entry at index; an index past the array length only
     * logs.
     */
    public BusinessCardCreator setBackgroundIndex(int index){
        applyBackgroundAt(template.getBackgroundResources(), index);
        return this;
    }

    public BusinessCardCreator captureThumbnail(){
        updateThumbnail();
        return this;
    }

    public BusinessCardCreator rotate(float rotatedAngle){
        rotateThumbnail(rotatedAngle);
        return this;
    }

    public BusinessCardCreator saveTo(String path){
        saveJpeg(path);
        return this;
    }

    public void release(){
        releaseViews();
    }

    private void layoutElements(){
        Logger.d(TAG, "BusinessCardCreator create S");
        fontProvider = new team.uptech.motionviews.utils.FontProvider(context.getResources());
        motionView = new MotionView(context);
        // The view is never attached to a window, so layout() is what gives it its size; every
        // entity constructor below reads getWidth() and getHeight() from it.
        motionView.layout(0, 0, 1664, 1056);
        Logger.d(TAG, "BusinessCardCreator objMotionView.getWidth(): " + motionView.getWidth());

        // The photo goes in first as entity 0, so the background lands at entity 1, the slot
        // setBackgroundResource replaces later.
        addPhoto(photoPath, template.getPhotoPosition(), template.getAspectRatio() / scale);

        applyBackground(template.getBackgroundResources());

        // Call order here decides the text entities' indexes after the photo and background.
        addText(thirdLine, template.getCompanyElement());
        addText(firstLine, template.getNameElement());
        addText(secondLine, template.getTitleElement());
        addText(fifthLine, template.getPhoneElement());
        addText(sixthLine, template.getEmailElement());
        addText(fourthLine, template.getAddressElement());
    }

    private void updateThumbnail(){
        if(thumbnail != null){
            thumbnail.recycle();
        }
        thumbnail = motionView.getThumbnailImage();
    }

    private void addText(String text, CardTemplate.CardElement element){
        float fontSize = fitTextSize(text, element);
        // Writes the fitted size back into the template's Font, so building again with the same
        // template starts from the already reduced size.
        element.getStyle().setSize(fontSize);
        addSticker(text, element.getStyle(), element.getScale(), element.getPosition().x, element.getPosition().y);
    }

    /**
     * Shrinks the font size step by step until the text fits the element's maximum line count.
     */
    private float fitTextSize(String text, CardTemplate.CardElement element) {

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // Template sizes are fractions of the 1664 px width, e.g. name size 0.051682692 gives
        // about 86 px and scale 794/1664 a wrap width of about 794 px.
        int criticalWidth = (int) (1664 * element.getScale());
        float originSizePx = element.getStyle().getSize() * 1664;
        float fontSizePx = originSizePx;
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(fontSizePx);
        textPaint.setColor(element.getStyle().getColor());
        textPaint.setTypeface(fontProvider.getTypeface(element.getStyle().getTypeface()));
        // Lowers the size by 1 px per pass while the wrapped text has more lines than maxLines,
        // stopping at 1 px even if it still does not fit; the result goes back as a width
        // fraction.
        while (fontSizePx > 1f && new StaticLayout(text, textPaint, criticalWidth, element.getStyle().getAlignment(), 1f, 1f, false).getLineCount() > element.getMaxLines()) {
            fontSizePx = fontSizePx - 1f;
            textPaint.setTextSize(fontSizePx);
        }
        if(fontSizePx != originSizePx){
            Logger.info(TAG, "getSuitableTextSize size change: " + originSizePx + " -> " + fontSizePx);
        }
        return fontSizePx / 1664;
    }

    private void addSticker(String text, team.uptech.motionviews.viewmodel.Font style, float textScaleFactor, float x, float y) {
        TextLayer textLayer = new TextLayer();
        textLayer.setFont(style);
        textLayer.setText(text);
        TextEntity entity = new TextEntity(textLayer, motionView.getWidth(), motionView.getHeight(), fontProvider);

        entity.getLayer().setX(x);
        entity.getLayer().setY(y);

        // textScaleFactor is the element's width as a fraction of the card width, not a size
        // multiplier.
        entity.setTextWidth(textScaleFactor);

        motionView.addEntity(entity);
        motionView.invalidate();
    }

    private void addPhoto(String photoPath, PointF photoPosition, float scaleFactor){
        Bitmap photo = BitmapFactory.decodeFile(photoPath);
        Logger.d(TAG, "addPhoto photo.getWidth() " + photo.getWidth() + " , photo.getHeight() " + photo.getHeight());

        ImageEntity sticker = new ImageEntity(new team.uptech.motionviews.viewmodel.Layer(), photo, motionView.getWidth(), motionView.getHeight());
        // Fractions become pixels here, e.g. 0.21454327 × 1664 ≈ 357 and 0.29924244 × 1056 ≈ 316.
        sticker.moveCenterTo(new PointF(photoPosition.x * 1664f, photoPosition.y * 1056f));
        sticker.getLayer().setScale(scaleFactor);

        motionView.addEntity(sticker);
        motionView.invalidate();
    }

    private void setBackgroundResource(int imageResourceId){
        Bitmap pic = BitmapFactory.decodeResource(context.getResources(), imageResourceId);
        ImageEntity sticker = new ImageEntity(new team.uptech.motionviews.viewmodel.Layer(), pic, motionView.getWidth(), motionView.getHeight());

        // Slot 1 holds the background. With fewer than two entities the sticker is passed to
        // motionView.addEntity() instead.
        int backGroupImgIndex = 1;
        if (motionView.getEntities().size() > backGroupImgIndex) {
            motionView.getEntities().set(backGroupImgIndex, sticker);
        } else {
            motionView.addEntity(sticker);
        }

        motionView.invalidate();
    }

    private void applyBackground(int[] backgroundResources){
        applyBackgroundAt(backgroundResources, 0);
    }

    private void applyBackgroundAt(int[] backgroundResources, int index){
        if(backgroundResources.length > index){
            this.setBackgroundResource(backgroundResources[index]);
        } else {
            Logger.d(TAG, "changeBackGroundResource fail , index: " + index);
        }
    }

    private void rotateThumbnail(float rotatedAngle){
        // Requires captureThumbnail first. createBitmap with a rotation matrix returns the rotated
        // bounding box, so for 90 degrees width and height swap. The result is filtered, and the
        // old bitmap is recycled afterwards.
        Matrix matrix = new Matrix();
        matrix.postRotate(rotatedAngle);
        Bitmap rotatedImage = Bitmap.createBitmap(
                thumbnail,
                0,
                0,
                thumbnail.getWidth(),
                thumbnail.getHeight(),
                matrix, true);
        thumbnail.recycle();
        thumbnail = rotatedImage;
    }

    /**
     * Writes at JPEG quality 100, replacing any existing file at the path; an IOException is
     * printed and the chain goes on.
     */
    private void saveJpeg(String fileName){
        File saveFile = new File(fileName);

        try {
            FileOutputStream out = new FileOutputStream(saveFile);
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 100,out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void releaseViews(){
        // The null checks let this run before build() or more than once.
        if(thumbnail != null){
            thumbnail.recycle();
        }
        if (motionView != null) {
            motionView.release();
            motionView = null;
        }
    }
}
