/*
 * Wraps a MIDP Image, or a rectangular frame of one, with a draw offset and an optional rotate or
 * mirror transform, and draws it using Graphics anchors. Images come from Platform.readBytes or,
 * when that returns nothing, from the application's resources. One constructor shares loaded
 * images through a static cache, and another recolours a PNG's palette bytes before decoding.
 * Frames and transformed copies share their source's Image and keep a source rectangle and
 * transform, which drawAnchored passes to drawRegion after shifting for the anchor by hand.
 * setAnchor and translate move the stored x and y offset, which is added to each draw position.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{

    // images loaded by the (String, boolean) constructor, keyed by name + "1"
    public static Hashtable cache = new Hashtable();



    /**
     * Held by reference by frames and copies made from this sprite.
     */
    private Image image;


    /**
     * When true, drawing goes through drawRegion with srcX, srcY, width and height, and setAnchor
     * returns without changing x or y.
     */
    private boolean isFrame = false;


    /**
     * Top-left of the source rectangle inside image; 0 for whole images loaded by name.
     */
    private int srcX;

    private int srcY;


    /**
     * Size of the source rectangle before any transform; drawing and setAnchor swap them for the
     * 90 and 270 degree transforms.
     */
    public int width;

    public int height;


    /**
     * Offset added to every draw position; moved by setAnchor and translate.
     */
    public int x;

    public int y;


    /**
     * MIDP Sprite transform code passed to drawRegion; 0 means none, and only the mirror
     * constructor sets it.
     */
    private int transform;



    // pairs of palettes: colours of entry n are replaced by the matching colours of entry n + 1
    private static short[][][] paletteTable =
    {


        {
            {
                44, 61, 124
            }
            ,


            {
                72, 96, 184
            }
            ,


            {


                95, 161, 223
            }
            ,


            {


                170, 234, 252
            }
        }
        ,


        {
            {
                0, 109, 104
            }
            ,


            {
                0, 164, 157
            }
            ,


            {
                136, 201, 157
            }
            ,




            {
                123, 249, 164
            }
        }
        ,


        {
            {
                44, 61, 124
            }
            ,


            {
                72, 96, 184
            }
            ,


            {
                95, 161, 223
            }
            ,


            {
                170, 234, 252
            }
        }
        ,


        {
            {
                98, 29, 29
            }
            ,


            {
                185, 52, 52
            }
            ,


            {
                240, 90, 66
            }
            ,


            {
                252, 197, 170
            }
        }
        ,


        {
            {
                44, 61, 124
            }
            ,


            {
                72, 96, 184
            }
            ,


            {
                95, 161, 223
            }
            ,


            {
                170, 234, 252
            }
        }
        ,


        {
            {
                48, 48, 48
            }
            ,


            {
                115, 115, 115
            }
            ,


            {
                193, 193, 193
            }
            ,






            {
                238, 222, 222
            }
        }
        ,


        {},


        {}
        ,
        {







            {85, 85, 85},
            {129, 113, 96},
            {162, 138, 97},
            {211, 181, 113},
            {247, 234, 150},

            {103, 143, 85},
            {109, 169, 81},
            {136, 198, 85},
            {211, 181, 113},
            {232, 212, 134},
            {247, 234, 150},

            {103, 143, 85},
            {109, 169, 81},
            {136, 194, 85},
            {182, 224, 69},
            {211, 181, 113},
            {232, 212, 134},
            {247, 234, 150},

            {85, 85, 85},
            {129, 113, 96},
            {211, 181, 113},
            {232, 212, 134},
            {103, 143, 85},
            {109, 169, 81},
            {136, 194, 85},
            {75, 74, 73},
            {119, 104, 132},
            {172, 172, 174},
            {212, 218, 205},
            {234, 242, 218}







        }
        ,


        {







            {87, 64, 107},
            {132, 110, 146},
            {143, 138, 148},
            {167, 180, 171},
            {191, 210, 228},

            {72, 122, 106},
            {69, 144, 120},
            {72, 165, 121},
            {122, 180, 96},
            {131, 197, 114},
            {139, 210, 128},

            {72, 122, 106},
            {69, 144, 120},
            {72, 165, 121},
            {59, 191, 95},
            {122, 180, 96},
            {131, 197, 114},
            {139, 210, 128},

            {85, 85, 85},
            {129, 113, 96},
            {211, 181, 113},
            {232, 212, 134},
            {103, 143, 85},
            {109, 169, 81},
            {136, 194, 85},
            {74, 84, 116},
            {108, 108, 141},
            {117, 126, 169},
            {162, 157, 173},
            {193, 190, 200}


        }

    }

    ;


    /**
     * Frame offsets add to the parent's, so a frame of a frame stays in place: a parent at srcX 32
     * with col 1 and frameWidth 16 starts at 48. Position x, y and transform are not taken from
     * the parent and start at 0.
     */
    public Sprite( Sprite imageRegion, int col, int row, int frameWidth, int frameHeight )
    {
        // Share the parent's image and select one frame of it
        image = imageRegion.image;
        width = frameWidth;
        height = frameHeight;
        srcX = imageRegion.srcX + col * frameWidth;
        srcY = imageRegion.srcY + row * frameHeight;
        isFrame = true;
    }



    public Sprite( Sprite s, int mirror )
    {
        // Copy the source sprite's state
        image = s.image;
        width = s.width;
        height = s.height;
        x = s.x;
        y = s.y;
        srcX = s.srcX;
        srcY = s.srcY;
        isFrame = s.isFrame;


        // The transform is not copied from s but rebuilt from mirror, testing bits from the lowest
        // up so the first set bit wins: mirror 3 gives 2, and mirror 0 or a value with none of
        // these five bits gives 0.
        transform = 0;

        // Values are the MIDP Sprite transform codes
        if ( ( mirror & 1 ) != 0 )
        {
            transform = 2; // mirror
        }
        else if (( mirror & 2 ) != 0 )
        {
            transform = 1; // mirror + rotate 180
        }
        else if (( mirror & 4 ) != 0 )
        {
            transform = 6; // rotate 270
        }
        else if (( mirror & 8 ) != 0 )
        {
            transform = 3; // rotate 180
        }
        else if (( mirror & 0x10 ) != 0 )
        {
            transform = 5; // rotate 90
        }
    }


    /**
     * Loads the whole image without the cache, so each call decodes its own Image.
     */
    public Sprite(String name)
    {

        if ( image == null )
        {
            image = Sprite.loadImage( name );
        }

        width = (short) image.getWidth();
        height = (short) image.getHeight();
        isFrame = false;
    }



    public Sprite( String name, boolean isTemp )
    {
        // String concatenation turns name "hero" into key "hero1"; the first call loads and stores
        // the image, later calls with that name reuse the same Image.
        String key = name + 1;

        image = (Image) cache.get( key );

        if ( image == null )
        {
            image = Sprite.loadImage( name );

            cache.put( key, image );
        }

        width = (short) image.getWidth();
        height = (short) image.getHeight();
        isFrame = false;
    }






    /**
     * Key 1 loads the PNG unchanged; any other key is passed as the paletteTable index for
     * recolouring, with -1 meaning grayscale.
     */
    public Sprite(String name, int key)
    {

        if ( image == null )
        {
            if ( key != 1 )
            {
                image = Sprite.loadRecoloredImage( name, key );
            }


            else
            {
                image = Sprite.loadImage( name );
            }

        }

        width  = image.getWidth();
        height = image.getHeight();
    }


    /**
     * Moves x and y so the sprite sits at the anchor point of an area xos wide and yos high, using
     * the drawn size after rotation; LEFT and TOP leave the coordinate as it is.
     */
    public final void setAnchor( int anchor, int xos, int yos )
    {
        if ( isFrame )
        {
            return;
        }

        // Split the anchor so each axis can be flipped and tested on its own.
        int horiz = anchor & ( Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT );
        int vert = anchor & ( Graphics.VCENTER | Graphics.TOP | Graphics.BOTTOM );

        // Swap the anchor sides for mirrored sprites
        switch ( transform )
        {
            // A plain mirror swaps left and right, so LEFT becomes RIGHT and the reverse; if
            // either is set, HCENTER is dropped, while HCENTER alone is kept.
            case 2:
            {
                if (( horiz & Graphics.LEFT ) != 0 )
                {
                    horiz = Graphics.RIGHT;
                }
                else if (( horiz & Graphics.RIGHT ) != 0 )
                {
                    horiz = Graphics.LEFT;
                }

                break;
            }


            // Transform 1 (mirror plus 180 degrees) flips the image vertically, so TOP and BOTTOM
            // swap; the other transforms keep the anchor as given.
            case 1:
            {
                if (( vert & Graphics.TOP ) != 0 )
                {
                    vert = Graphics.BOTTOM;
                }
                else if (( vert & Graphics.BOTTOM ) != 0 )
                {
                    vert = Graphics.TOP;
                }

                break;
            }

        } // switch (transform)

        anchor = horiz | vert;
        // Transforms 4 to 7 turn by 90 or 270 degrees, so the drawn width is the height.
        int drawnWidth = transform >= 4 ? height : width;
        int drawnHeight = transform >= 4 ? width : height;

        if (( anchor & Graphics.RIGHT ) != 0 )
        {
            // The current x acts as a margin from the right edge: x 5, xos 100 and drawn width 20
            // give 75, or 80 when x is 0.
            x = xos - x - drawnWidth;
        }
        else if (( anchor & Graphics.HCENTER ) != 0 )
        {
            // Example: xos 100 and drawn width 20 give (100 - 20) >> 1 = 40.
            x = ( xos - drawnWidth ) >> 1;
        }




        if (( anchor & Graphics.BOTTOM ) != 0 )
        {
            // BOTTOM sets y from yos alone: yos 80 and drawn height 16 give 64.
            y = yos - drawnHeight;
        }
        else if (( anchor & Graphics.VCENTER ) != 0 )
        {
            y = ( yos - drawnHeight ) >> 1;
        }

    } // setAnchor



    /**
     * The offset accumulates across calls and is added by every later draw.
     */
    public final void translate( int x, int y )
    {
        this.x += x;
        this.y += y;
    }



    /**
     * Places the top-left corner at x, y plus the stored offset.
     */
    public final void draw( Graphics g, int x, int y )
    {
        drawAnchored( g, x, y, Graphics.TOP | Graphics.LEFT );
    }


    public final void drawAnchored( Graphics g, int x, int y, int anchor )
    {

        // Whole untransformed images let drawImage apply the anchor; frames and transformed images
        // go through drawRegion, whose anchor is fixed to TOP | LEFT here, so the shift is done by
        // hand.
        if ( isFrame || ( transform != 0 ) )
        {
            // Transforms 4 to 7 turn by 90 or 270 degrees, so the drawn width is the height.
            int drawnWidth = transform >= 4 ? height : width;
            int drawnHeight = transform >= 4 ? width : height;


            if (( anchor & Graphics.RIGHT ) != 0 )
            {
                // Example: width 16, height 24, transform 5, HCENTER | VCENTER at 50, 50: the
                // drawn size is 24 by 16, so x becomes 38 and y 42 before the offset is added.
                x -= drawnWidth;
            }
            else if (( anchor & Graphics.HCENTER ) != 0 )
            {
                x -= drawnWidth >> 1;
            }


            if (( anchor & Graphics.BOTTOM ) != 0 )
            {
                y -= drawnHeight;
            }
            else if (( anchor & Graphics.VCENTER ) != 0 )
            {
                y -= drawnHeight >> 1;
            }


            // The source rectangle is given untransformed; drawRegion rotates or mirrors it and
            // puts its top-left at the shifted point.
            g.drawRegion(



                image,



                srcX, srcY,



                width, height,



                transform,



                x + this.x, y + this.y,





                Graphics.TOP | Graphics.LEFT );
        }


        else
        {
            // drawImage applies the caller's anchor to the image's own size.
            g.drawImage( image, x + this.x, y + this.y, anchor );
        }

    } // drawAnchored




    // Replaces the colours of the PNG's PLTE chunk (grayscale when index is -1)
    // and rewrites the chunk's CRC
    private static void recolorPng( byte[] data, int index )
    {
        try
        {


            // pos stays 0 if no PLTE is found, so reading the length at pos - 4 throws before any
            // write and the catch leaves data unchanged.
            int pos = 0;
            int crc = -1;


            // Scans for the first bytes spelling PLTE; pos is then the chunk type, with the 4-byte
            // length before it and the palette data after it.
            for ( int i = 0; i < data.length - 3; i++ )
            {
                if (( data[ i ] == 'P' ) &&
                        ( data[ i + 1 ] == 'L' ) &&
                        ( data[ i + 2 ] == 'T' ) &&
                        ( data[ i + 3 ] == 'E' ))
                {

                    pos = i;
                    break;
                }
            }


            // The PNG chunk CRC covers the 4 type bytes and the data but not the length, so the
            // type is fed first, starting from all ones (-1).
            for ( int i = 0; i < 4; ++i )
            {
                crc = updateCrc( data[ pos + i ], crc );
            }


            // Big-endian chunk length in bytes; each palette entry is 3 bytes of red, green and
            // blue, so a length of 48 gives 16 entries.
            int pngPaletteLength =
                (( data[ pos - 4 ] & 0xff ) << 24 ) |
                (( data[ pos - 3 ] & 0xff ) << 16 ) |
                (( data[ pos - 2 ] & 0xff ) << 8 ) |
                ( data[ pos - 1 ] & 0xff );


            for ( int offset1 = 0; offset1 < pngPaletteLength; offset1 += 3 )
            {

                int r = ( data[ pos + 4 + offset1 ] & 0xff );
                int g = ( data[ pos + 4 + offset1 + 1 ] & 0xff );
                int b = ( data[ pos + 4 + offset1 + 2 ] & 0xff );


                if ( index != -1 )
                {

                    // Each entry is compared with the colours of paletteTable[index], and on a
                    // match it takes the colour at the same position in paletteTable[index + 1];
                    // with index 0, (44, 61, 124) becomes (0, 109, 104). Entries that match
                    // nothing keep their colour.
                    short[][] palette1 = paletteTable[ index ];
                    short[][] palette2 = paletteTable[ index + 1 ];

                    // If a colour occurs more than once in palette1, only its first position
                    // counts: with index 8, (211, 181, 113) matches position 3 and becomes (167,
                    // 180, 171).
                    for ( int offset2 = 0; offset2 < palette1.length; offset2++ )
                    {
                        if (( palette1[ offset2 ][ 0 ] == r ) &&
                                ( palette1[ offset2 ][ 1 ] == g ) &&
                                ( palette1[ offset2 ][ 2 ] == b ))
                        {
                            data[ pos + 4 + offset1 ] = (byte) ( palette2[ offset2 ][ 0 ] );
                            data[ pos + 4 + offset1 + 1 ] = (byte) ( palette2[ offset2 ][ 1 ] );
                            data[ pos + 4 + offset1 + 2 ] = (byte) ( palette2[ offset2 ][ 2 ] );
                            break;
                        }
                    }

                }


                else
                {

                    // Integer mean of the channels: (44, 61, 124) gives 229 / 3 = 76.
                    int gray = ( r + g + b ) / 3;

                    r = gray;
                    g = gray;
                    b = gray;

                    // Replace the values in the image.
                    data[ pos + 4 + offset1 ] = (byte) ( r );
                    data[ pos + 4 + offset1 + 1 ] = (byte) ( g );
                    data[ pos + 4 + offset1 + 2 ] = (byte) ( b );
                }


                // The CRC is fed the bytes as they now stand, so it matches the new palette.
                crc = updateCrc( data[ pos + 4 + offset1 ], crc );
                crc = updateCrc( data[ pos + 4 + offset1 + 1 ], crc );
                crc = updateCrc( data[ pos + 4 + offset1 + 2 ], crc );
            }


            // Final inversion; the 4 CRC bytes are then written big-endian right after the chunk
            // data.
            crc = ~crc;
            data[ pos + 4 + pngPaletteLength ] = (byte) ( crc >> 24 );
            data[ pos + 4 + pngPaletteLength + 1 ] = (byte) ( crc >> 16 );
            data[ pos + 4 + pngPaletteLength + 2 ] = (byte) ( crc >> 8 );
            data[ pos + 4 + pngPaletteLength + 3 ] = (byte) ( crc );
        }
        catch ( Exception e )
        {
        }

    } // recolorPng



    // Feeds one byte into a CRC-32 computed bit by bit
    private static int updateCrc( byte value, int crc )
    {
        // Reflected CRC-32 with polynomial 0xEDB88320, as PNG uses; the caller seeds -1 and
        // inverts at the end. Masking makes a negative byte feed its 8 bits rather than a
        // sign-extended int.
        crc ^= value & 0xff;
        for ( int i = 0; i < 8; i++ )
        {
            if (( crc & 1 ) != 0 )
            {
                // When the low bit is set, the polynomial is folded in after the shift; >>> brings
                // in zeros at the top so the sign bit does not spread.
                crc = ( crc >>> 1 ) ^ 0xedb88320;
            }
            else
            {
                crc >>>= 1;
            }
        }
        return crc;
    } // updateCrc




    /**
     * Decodes name + ".png" from the bytes of Platform.readBytes when that returns data, otherwise
     * from the resource "/" + name + ".png"; any failure becomes a RuntimeException naming the
     * file, such as "hero.png: " followed by the cause.
     */
    private static Image loadImage( String name )
    {


        Image img = null;
        byte[] img_data = null;

        try
        {


            if (( img_data = Platform.readBytes( name + ".png" ) ) == null )
            {
                img = Image.createImage( "/" + name + ".png" );
            }
            else
            {
                img = Image.createImage( img_data, 0, img_data.length );
            }




        }
        catch ( Exception e )
        {
            throw new RuntimeException( name + ".png: " + e );
        }


        return  img;
    } // loadImage


    /**
     * Reads the PNG bytes from Platform.readBytes, or else Platform.readResourceBytes, recolours a
     * copy of them and decodes the result.
     */
    private static Image loadRecoloredImage( String name, int index )
    {
        byte[] recColor_data;

        try
        {
            byte[] img_data;

            if ( ( img_data = Platform.readBytes( name + ".png" )) == null )
            {
                img_data = Platform.readResourceBytes( name );
            }

            if ( img_data == null )
            {
                // Neither source has the file.
                throw new RuntimeException( "not found" );
            }

            // recolorPng writes in place, so it works on a copy and leaves the array Platform
            // returned as it was.
            recColor_data = new byte[ img_data.length ];
            System.arraycopy( img_data, 0, recColor_data, 0, img_data.length );

            recolorPng( recColor_data, index );
        }
        catch ( Exception e )
        {
            // A read failure becomes, for example, "hero.png: not found"; decoding happens after
            // the try, so its exceptions pass through unwrapped.
            throw new RuntimeException( name + ".png: " + e.getMessage() );
        }


        return Image.createImage( recColor_data, 0, recColor_data.length );
    } // loadRecoloredImage( String name, int index )


}
