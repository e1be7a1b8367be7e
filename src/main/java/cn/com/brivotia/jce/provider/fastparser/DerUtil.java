/*
 * Reads DER tag and length headers from a byte array and copies out element contents, working with
 * Item positions rather than decoded objects.
 */
package cn.com.brivotia.jce.provider.fastparser;

import java.util.Arrays;

public class DerUtil
{
    /** The element read at pos (single-byte tags, definite lengths). */
    public static Item readItem(byte[] enc, int pos)
    {
        // The byte after the tag starts the length; below 0x80 it is the length itself, e.g. 30 05
        // at pos 0 gives offset 2, tagsize 2, length 5.
        int first = enc[pos + 1] & 0xff;
        if (first < 0x80)
        {
            return new Item(pos + 2, 2, first);
        }
        // Otherwise its low seven bits count the big-endian length bytes that follow: 82 01 00
        // gives count 2, length 256, offset pos+4.
        int count = first & 0x7f;
        int length = 0;
        for (int i = 0; i < count; i++)
        {
            length = (length << 8) | (enc[pos + 2 + i] & 0xff);
        }
        // More than four length bytes, a length that overflowed to negative, or content past the
        // array's end are all reported as ArrayIndexOutOfBoundsException, the type FastPkcs7
        // catches.
        if (count > 4 || length < 0 || pos + 2 + count + length > enc.length)
        {
            throw new ArrayIndexOutOfBoundsException("bad length at " + pos);
        }
        return new Item(pos + 2 + count, 2 + count, length);
    }

    public static int getTag(byte[] enc, Item item)
    {
        // The tag byte sits tagsize bytes before the content.
        return enc[item.offset - item.tagsize] & 0xff;
    }

    public static byte[] getItemData(byte[] enc, Item item)
    {
        return Arrays.copyOfRange(enc, item.offset, item.offset + item.length);
    }

    public static byte[] getItemDataAndTag(byte[] enc, Item item)
    {
        // Includes the tag and length header, so two elements match only if their headers are
        // equal too.
        return Arrays.copyOfRange(enc, item.offset - item.tagsize, item.offset + item.length);
    }
}
