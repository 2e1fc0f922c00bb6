/*
 * Holds one on-screen object's center position, size, sprite-sheet layout and game state, and
 * links objects into a parent/child tree. posX/posY is the center, while offsetX/offsetY is the
 * top-left corner derived from the base half sizes. setPosition and move keep the two in step. The
 * collision tests compare boxes built from the half sizes around the center.
 */
package game;

import javax.microedition.lcdui.Image;

public class Sprite {

    public short health;
    public short power;

    public byte direction, action;
    public byte drawRow;
    public byte state;
    public short speedX;
    public short layer;
    public byte drawSlot;
    public byte flags;
    public short timer;
    public short character;
    public boolean visible;
    public boolean active;
    public Image image = null;
    public short posX, posY;
    public int imageWidth = 0;
    public int imageHeight = 0;
    public int rows = 1;
    public int columns = 1;
    public short frame = -1;
    public short halfWidth, halfHeight;
    public short baseHalfWidth, baseHalfHeight;
    public short offsetX, offsetY;
    public int width = 1, height = 1;
    public byte typeSlot = -1;
    public byte group = 0;
    
    public Sprite[] children;
    public byte childCount;
    public Sprite parent;
    
    public short speed;
    public short rotation;
    public short speedY;
    public short shiftX;
    public int code = -1;

    /**
     * columns and rows count the whole frames that fit, e.g. a 64x32 image cut into 16x16 frames
     * gives 4 columns and 2 rows. img must be non-null and the frame size nonzero.
     */
    public Sprite(int x, int y, int width1, int height1, Image img) {
        this(x, y, width1, height1);
        image = img;
        imageWidth = img.getWidth();
        imageHeight = img.getHeight();
        columns = imageWidth / width;
        rows = imageHeight / height;
    }

    /**
     * setPosition is called last because it reads baseHalfWidth/baseHalfHeight, which must already
     * be set.
     */
    public Sprite(int x, int y, int width1, int height1) {
        active = true;
        state = 0;
        group = (byte) 0;
        offsetX = (short) 0;
        offsetY = (short) 0;
        posX = (short) 0;
        posY = (short) 0;
        halfWidth = (short) 0;
        halfHeight = (short) 0;
        baseHalfWidth = (short) 0;
        baseHalfHeight = (short) 0;
        timer = (short) 0;
        visible = true;
        flags = (byte) 0;
        action = (byte) 0;
        direction = (byte) 0;
        drawRow = (byte) -1;
        drawSlot = (byte) -1;
        layer = (byte) -1;
        character = (byte) 0;
        code = -1;
        typeSlot = -1;
        rotation = (short) 0;
        speed = (short) 0;
        speedX = (short) 0;
        speedY = (short) 0;
        shiftX = (short) 0;
        health = (short) 0;
        power = (short) 0;
        // Fixed capacity of 16; removeChild's loop bound and addChild's full check both rely on
        // this size.
        children = new Sprite[16];
        childCount = 0;
        parent = null;

        this.width = (short) width1;
        this.height = (short) height1;
        // half sizes are truncated to a byte
        halfWidth = baseHalfWidth = (short) (byte) (width1 >> 1);
        halfHeight = baseHalfHeight = (short) (byte) (height1 >> 1);
        setPosition((short) x, (short) y);

    }

    /**
     * Null is ignored, and so is any add once childCount reaches 16. Duplicates are not checked.
     * The child takes the first free slot, which may be a hole that removeChild left.
     */
    public void addChild(Sprite sprite) {

        if ((sprite == null) || (childCount >= children.length)) {
            return;
        }

        // A null slot must exist here because childCount is below 16 and every add or remove keeps
        // it equal to the number of filled slots.
        int i = 0;
        while (children[i] != null) {
            ++i;
        }
        children[i] = sprite;
        ++childCount;

        sprite.parent = this;

    }

    /**
     * Edges are inclusive, so boxes that only touch count as colliding: centers 10 and 20 with
     * half width 5 span 5..15 and 15..25, and 15 <= 15 holds.
     */
    public boolean collidesWith(Sprite sprite) {
        return ((posX - (halfWidth) <= sprite.posX + sprite.halfWidth) && (posY + (halfHeight) >= sprite.posY - sprite.halfHeight) && (posX + (halfWidth) >= sprite.posX - sprite.halfWidth) && (posY - (halfHeight) <= sprite.posY + sprite.halfHeight));
    }

    /**
     * The rectangle is given by its top-left corner and size. The horizontal test is strict but
     * the vertical one is inclusive: a sprite spanning 5..15 does not overlap a rectangle starting
     * at x=15.
     */
    public boolean overlaps(int x, int y, int width1, int height1) {
        return ((posX - (halfWidth) < x + width1) && (posX + (halfWidth) > x) && (posY - (halfHeight) <= y + height1) && (posY + (halfHeight) >= y));
    }

    /**
     * Shifting center and corner by the same amount keeps offset equal to position minus base half
     * size.
     */
    public void move(int x, int y) {
        posX += x;
        posY += y;
        offsetX += x;
        offsetY += y;
    }

    /**
     * Only the first slot that matches by equals is cleared, leaving a hole for addChild to reuse.
     * An absent sprite changes nothing, and a null argument throws once a filled slot is reached.
     */
    public void removeChild(Sprite sprite) {

        for (int i = 0; i < 16; ++i) {

            if (children[i] == null) {
                continue;
            }

            if (sprite.equals(children[i])) {
                children[i].parent = null;
                children[i] = null;
                --childCount;
                break;
            }

        }

    }

    /**
     * For example, center (100,50) with a 20x10 size gives corner (90,45).
     */
    public void setPosition(int x, int y) {
        posX = (short) x;
        posY = (short) y;
        offsetX = (short) (posX - baseHalfWidth);
        offsetY = (short) (posY - baseHalfHeight);
    }

}
