/*
 * Holds a saved editor layout as Java-serializable data: a background string plus lists of
 * clip-art and text-art items. Each item stores its placement, styling and an optional copy of its
 * RelativeLayout parameters, and a clip-art item can also hold an image encoded to bytes. The
 * Android types used here cannot be serialized themselves, so RelativeLayout.LayoutParams is
 * copied field by field into RelativeLayoutParams and Bitmap is converted through BitmapCodec. The
 * two static factories build new items with fixed default values for the editor to adjust.
 */
package com.melsano.couple.photo.suit.editor.altymodels;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.RelativeLayout;

import bitmapcodec.BitmapCodec;

import java.io.Serializable;
import java.util.List;

public class JSONResponse implements Serializable{
    /**
     * Fixed at 1 so saved objects stay readable after edits to these classes; changing it makes
     * older saved data fail to deserialize.
     */
    private static final long serialVersionUID = 1L;
    private String background;
    private byte[] bitmap;
    private List<ClipArtEntity> ClipArt;
    private List<TextArtEntity> TextArt;

    /**
     * Builds a clip-art item at position 2,2 with size 30x30, no rotation, alpha 255, no flip,
     * effectId -1, not editable and no layout params; only the url comes from the caller.
     */
    public static ClipArtEntity getDefaultClipArt(String url) {
        // The entity classes are inner (non-static) classes, so they can only be created through
        // an enclosing instance; this throwaway JSONResponse is kept by the item and is serialized
        // along with it.
        ClipArtEntity clipArtEntity = new JSONResponse().new ClipArtEntity();
        clipArtEntity.x_position = 2;
        clipArtEntity.y_position = 2;
        clipArtEntity.width = 30;
        clipArtEntity.height = 30;
        clipArtEntity.rotation = 0;
        clipArtEntity.color = "";
        clipArtEntity.alpha = 255;
        clipArtEntity.flip = 0;
        clipArtEntity.effectId = -1;
        clipArtEntity.url = url;
        clipArtEntity.isEditable = false;
        // With params null, getParams later returns null until setParams is called.
        clipArtEntity.params = null;
        return clipArtEntity;
    }

    /**
     * Builds a text-art item at 5,5 sized 50x30 with the caller's font, black text, centred
     * gravity, alpha 100 and every border, gradient, shadow, underline and flip value empty or
     * zero.
     */
    public static TextArtEntity getDefaultTextArt(String font) {
        // Same outer-instance requirement as getDefaultClipArt: the new item keeps a reference to
        // a fresh JSONResponse.
        TextArtEntity textArtEntity=new JSONResponse().new TextArtEntity();
        textArtEntity.x_position = 5;
        textArtEntity.y_position = 5;
        textArtEntity.width = 50;
        textArtEntity.height = 30;
        textArtEntity.rotation = 0;
        textArtEntity.font=font;
        textArtEntity.text="Double tap to edit";
        textArtEntity.color="#000000";
        textArtEntity.border_color="";
        textArtEntity.border_width=0;
        textArtEntity.style="";
        textArtEntity.alpha=100;
        textArtEntity.gradient_start_color="";
        textArtEntity.gradient_end_color="";
        textArtEntity.shadow_radius=0;
        textArtEntity.shadow_x_offset=0;
        textArtEntity.shadow_y_offset=0;
        textArtEntity.shadow_color="";
        textArtEntity.underline=0;
        textArtEntity.flip=0;
        textArtEntity.params=null;
        // Gravity.CENTER is stored as a plain int so the value serializes; getGravity returns it
        // unchanged.
        textArtEntity.gravity=Gravity.CENTER;
        return textArtEntity;
    }

    public String getBackground() {
        return background;
    }

    /**
     * Returns the stored list itself, so changes to it affect this object; it is null until
     * setClipArt runs or a deserialized object supplies it.
     */
    public List<ClipArtEntity> getClipArt() {
        return ClipArt;
    }

    public List<TextArtEntity> getTextArt() {
        return TextArt;
    }

    public void setClipArt(List<ClipArtEntity> clipArt) {
        this.ClipArt = clipArt;
    }

    public void setTextArt(List<TextArtEntity> textArt) {
        this.TextArt = textArt;
    }

    /**
     * Serializable copy of RelativeLayout.LayoutParams, which cannot be serialized itself. Only
     * width, height and the four margins are kept; any RelativeLayout rules on the original params
     * are lost.
     */
    public class RelativeLayoutParams implements Serializable{
        private static final long serialVersionUID = 1L;
        private int width;
        private int height , leftMargin , topMargin , rightMargin ,bottomMargin;
        @SuppressWarnings("unused")
        RelativeLayout.LayoutParams getLayoutParams() {
            // Builds a new LayoutParams on every call, so changing the returned object does not
            // update this copy.
            RelativeLayout.LayoutParams params =new RelativeLayout.LayoutParams(width, height);
            params.leftMargin =leftMargin;
            params.topMargin = topMargin;
            params.rightMargin = rightMargin;
            params.bottomMargin = bottomMargin;
            return params;
        }

        /**
         * Copies the six values out of the given params; a null argument throws
         * NullPointerException.
         */
        void setLayoutParams(RelativeLayout.LayoutParams params) {
            this.width = params.width;
            this.height = params.height;
            this.leftMargin = params.leftMargin;
            this.topMargin = params.topMargin;
            this.rightMargin = params.rightMargin;
            this.bottomMargin = params.bottomMargin;
        }
    }

    /**
     * One text item of a layout. underline and flip are ints in which only 1 counts as set, and
     * params holds the item's layout copy or null.
     */
    public class TextArtEntity implements Serializable{
        private static final long serialVersionUID = 1L;
        @SuppressWarnings("unused")
        private String no;
        private String font;
        private String text, color, border_color, style, gradient_start_color, gradient_end_color,
                shadow_color;
        private float x_position, y_position;
        private float width, height, rotation,shadow_x_offset,shadow_y_offset,shadow_radius;
        private float border_width;
        private int alpha;
        private int underline, flip,gravity;
        private RelativeLayoutParams params;

        public float getX_position() {
            return x_position;
        }

        @SuppressWarnings("unused")
        public float getY_position() {
            return y_position;
        }

        @SuppressWarnings("unused")
        public float getWidth() {
            return width;
        }

        @SuppressWarnings("unused")
        public float getHeight() {
            return height;
        }

        public float getRotation() {
            return rotation;
        }

        public String getNo() {
            return no;
        }

        public String getFont() {
            return font;
        }

        public String getText() {
            return text;
        }

        public String getColor() {
            return color;
        }

        public String getBorder_color() {
            return border_color;
        }

        @SuppressWarnings("unused")
        public float getBorder_width() {
            return border_width;
        }

        public String getStyle() {
            return style;
        }

        public int getAlpha() {
            return alpha;
        }

        @SuppressWarnings("unused")
        public String getGradient_start_color() {
            return gradient_start_color;
        }

        @SuppressWarnings("unused")
        public String getGradient_end_color() {
            return gradient_end_color;
        }

        @SuppressWarnings("unused")
        public float getShadow_radius() {
            return shadow_radius;
        }

        @SuppressWarnings("unused")
        public float getShadow_x_offset() {
            return shadow_x_offset;
        }

        @SuppressWarnings("unused")
        public float getShadow_y_offset() {
            return shadow_y_offset;
        }

        @SuppressWarnings("unused")
        public String getShadow_color() {
            return shadow_color;
        }

        /**
         * True only when the stored value is exactly 1; 0, 2 or any other value reads as false.
         */
        public boolean getUnderline() {
            return underline==1;
        }

        /**
         * True only for 1; a stored 2 reads as false.
         */
        public boolean getFlip() {
            return flip==1;
        }

        @SuppressWarnings("unused")
        public void setRotation(float rotation) {
            this.rotation = rotation;
        }

        public void setFont(String font) {
            this.font = font;
        }

        @SuppressWarnings("unused")
        public void setText(String text) {
            this.text = text;
        }

        public void setColor(String color) {
            this.color = color;
        }
        @SuppressWarnings("unused")
        public void setBorder_color(String border_color) {
            this.border_color = border_color;
        }

        @SuppressWarnings("unused")
        public void setBorder_width(float border_width) {
            this.border_width = border_width;
        }

        @SuppressWarnings("unused")
        public void setStyle(String style) {
            this.style = style;
        }

        @SuppressWarnings("unused")
        public void setAlpha(int alpha) {
            this.alpha = alpha;
        }

        @SuppressWarnings("unused")
        public void setGradient_start_color(String gradient_start_color) {
            this.gradient_start_color = gradient_start_color;
        }

        @SuppressWarnings("unused")
        public void setGradient_end_color(String gradient_end_color) {
            this.gradient_end_color = gradient_end_color;
        }

        @SuppressWarnings("unused")
        public void setShadow_radius(float shadow_radius) {
            this.shadow_radius = shadow_radius;
        }

        @SuppressWarnings("unused")
        public void setShadow_x_offset(float shadow_x_offset) {
            this.shadow_x_offset = shadow_x_offset;
        }

        @SuppressWarnings("unused")
        public void setShadow_y_offset(float shadow_y_offset) {
            this.shadow_y_offset = shadow_y_offset;
        }

        @SuppressWarnings("unused")
        public void setShadow_color(String shadow_color) {
            this.shadow_color = shadow_color;
        }

        @SuppressWarnings("unused")
        public void setUnderline(int underline) {
            this.underline = underline;
        }

        public void setGravity(int gravity) {
            this.gravity = gravity;
        }

        public int getGravity() {
            return gravity;
        }
        @SuppressWarnings("unused")
        public void flip(){
            // Toggles 0 to 1 and any other value to 0, so a stored 2 becomes 0 and getFlip stays
            // false.
            this.flip = flip == 0 ? 1 : 0;
        }

        /**
         * Returns null until setParams has been called; otherwise a fresh LayoutParams rebuilt
         * from the stored copy.
         */
        public RelativeLayout.LayoutParams getParams() {
            if(params ==null)
                return null;
            return this.params.getLayoutParams();
        }

        /**
         * Replaces any earlier copy with a new one taken from params; later edits to params are
         * not reflected until this is called again.
         */
        public void setParams(RelativeLayout.LayoutParams params) {
            this.params=new RelativeLayoutParams();
            this.params.setLayoutParams(params);
        }
    }

    /**
     * One clip-art item of a layout, holding placement, colour, alpha, flip, an effect id, an
     * editable flag, optional layout params and an optional encoded image.
     */
    public class ClipArtEntity implements Serializable{
        private static final long serialVersionUID = 1L;
        @SuppressWarnings("unused")
        private String no;
        private String color,url;
        private float x_position, y_position;
        private float width, height, rotation;
        private int alpha,flip;
        /**
         * Image held as bytes from BitmapCodec because Bitmap cannot be serialized; null until
         * setBitmap runs.
         */
        private byte[] BITMAP;
        private int effectId;
        private boolean isEditable;
        /**
         * Package-private, unlike the text-art field, so other classes in this package can reach
         * the stored copy directly.
         */
        RelativeLayoutParams params;

        public float getX_position() {
            return x_position;
        }

        @SuppressWarnings("unused")
        public float getY_position() {
            return y_position;
        }

        @SuppressWarnings("unused")
        public float getWidth() {
            return width;
        }

        @SuppressWarnings("unused")
        public float getHeight() {
            return height;
        }

        public float getRotation() {
            return rotation;
        }

        public String getNo() {
            return no;
        }

        @SuppressWarnings("unused")
        public String getColor() {
            return color;
        }

        @SuppressWarnings("unused")
        public int getAlpha() {
            return alpha;
        }

        @SuppressWarnings("unused")
        public String getUrl() {
            return url;
        }

        public int getEffectId() {
            return effectId;
        }
        @SuppressWarnings("unused")
        public boolean getEditable() {
            return isEditable;
        }
        public boolean getFlip() {
            // True only when flip is exactly 1; flip() sets 0 to 1 and any other value to 0.
            return flip==1;
        }
        /**
         * Returns null when no image was stored; otherwise decodes the stored bytes into a new
         * Bitmap on each call.
         */
        @SuppressWarnings("unused")
        public Bitmap getBitmap(Context context) {
            if(BITMAP ==null)
                return null;
            return BitmapCodec.getInstance(context).decode(BITMAP);
        }

        @SuppressWarnings("unused")
        public void setRotation(float rotation) {
            this.rotation = rotation;
        }

        @SuppressWarnings("unused")
        public void setNo(String no) {
            this.no = no;
        }

        @SuppressWarnings("unused")
        public void setColor(String color) {
            this.color = color;
        }

        @SuppressWarnings("unused")
        public void setAlpha(int alpha) {
            this.alpha = alpha;
        }

        @SuppressWarnings("unused")
        public void setUrl(String url) {
            this.url = url;
        }

        public void setEffectId(int effectId) {
            this.effectId = effectId;
        }
        @SuppressWarnings("unused")
        public void setEditable(boolean editable) {
            isEditable = editable;
        }
        @SuppressWarnings("unused")
        public void flip(){
            this.flip = flip == 0 ? 1 : 0;
        }
        /**
         * Encodes the bitmap through the BitmapCodec instance for this context and replaces any
         * earlier stored bytes.
         */
        public void setBitmap(Context context,Bitmap bitmap) {
            this.BITMAP = BitmapCodec.getInstance(context).encode(bitmap);
        }

        /**
         * Replaces any earlier copy with width, height and margins taken from params; a null
         * argument throws NullPointerException.
         */
        public void setParams(RelativeLayout.LayoutParams params) {
            this.params=new RelativeLayoutParams();
            this.params.setLayoutParams(params);
        }

        /**
         * Null until setParams has run; otherwise a new LayoutParams rebuilt from the stored copy
         * on each call.
         */
        public RelativeLayout.LayoutParams getParams() {
            if(params == null)
                return null;
            return this.params.getLayoutParams();
        }
    }
}
