package cn.com.brivotia.math.ec;

/**
 * Class holding precomputation data for the WNAF (Window NAF) exponentiation method.
 */
class WNafPreCompInfo
    implements PreCompInfo
{
    /**
     * Array holding the precomputed <code>ECPoint</code>s used for a Window NAF multiplication. 
     */
    private ECPoint[] preComp = null;

    /**
     * Holds an <code>ECPoint</code> representing Twice(this). Used for the Window NAF multiplication from one point 
     * to another consecutively.
     */
    private ECPoint twiceP = null;

    /**
     * @return an array holding the precomputed <code>ECPoint</code>s used for a Window 
     * NAF multiplication.
     */
    protected ECPoint[] getPreComp()
    {
        // Returns the stored array itself, not a copy, so changes made through it are seen by
        // every holder of this object.
        return preComp;
    }

    /**
     * @return holds an <code>ECPoint</code> representing Twice(this). Used for the Window NAF 
     * multiplication from one point to another consecutively.
     */
    protected ECPoint getTwiceP()
    {
        return twiceP;
    }

    /**
     * Sets the precomputed <code>ECPoint</code>s used for a Window NAF multiplication.
     * @param preComp The precomputed <code>ECPoint</code>s used for a Window NAF multiplication.
     */
    protected void setPreComp(ECPoint[] preComp)
    {
        // Keeps the reference as given; passing null restores the empty state the field starts
        // with.
        this.preComp = preComp;
    }

    /**
     * Sets the <code>ECPoint</code> representing Twice(this).
     * @param twiceP The <code>ECPoint</code> representing Twice(this). Used for the Window 
     * NAF multiplication from one point to another consecutively.
     */
    protected void setTwiceP(ECPoint twiceP)
    {
        // Keeps the reference as given; null means no doubled point is cached.
        this.twiceP = twiceP;
    }
}
