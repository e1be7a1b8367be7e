package cn.com.brivotia.jce.provider.fastparser;

/**
 * One DER element: its content starts at offset, after tagsize bytes of tag and length, and runs
 * for length bytes.
 */
public class Item
{
    /**
     * tagsize counts both the tag byte and the length bytes, so the element starts at offset -
     * tagsize.
     */
    public int offset;

    public int tagsize;

    public int length;

    public Item(int offset, int tagsize, int length)
    {
        this.offset = offset;
        this.tagsize = tagsize;
        this.length = length;
    }
}
