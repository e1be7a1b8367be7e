package cn.com.brivotia.math.ec;

/**
 * Class holding precomputation data for the WTNAF (Window
 * <code>&tau;</code>-adic Non-Adjacent Form) algorithm.
 */
class WTauNafPreCompInfo implements PreCompInfo {
    /**
     * Array holding the precomputed <code>ECPoint.F2m</code>s used for the
     * WTNAF multiplication in <code>
     * {@link cn.com.brivotia.math.ec.WTauNafMultiplier#multiply
     * WTauNafMultiplier.multiply()}</code>.
     */
    private ECPoint.F2m[] preComp = null;

    /**
     * Stores the array reference as given; the multiplier indexes it by absolute WTNAF digit
     * value.
     */
    WTauNafPreCompInfo(ECPoint.F2m[] preComp)
    {
    	this.preComp = preComp;
    }
    
    /**
     * @return the pre-computation array.
     */
    protected ECPoint.F2m[] getPreComp()
    {
        return preComp;
    }
}
