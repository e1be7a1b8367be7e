package cn.com.brivotia.math.ec;

import java.math.BigInteger;

/**
 * Class implementing the WTNAF (Window
 * <code>&tau;</code>-adic Non-Adjacent Form) algorithm.
 */
class WTauNafMultiplier implements ECMultiplier {

	/**
	 * Multiplies a {@link cn.com.brivotia.math.ec.ECPoint.F2m ECPoint.F2m} by
	 * <code>k</code> using the window <code>&tau;</code>-adic NAF (WTNAF)
	 * method.
	 * 
	 * @param point
	 *            The ECPoint.F2m to multiply.
	 * @param k
	 *            The integer by which to multiply <code>point</code>.
	 * @return <code>point</code> multiplied by <code>k</code>.
	 */
	@Override
	public ECPoint multiply(ECPoint point, BigInteger k, PreCompInfo preCompInfo) {
		// The casts below need an ECPoint.F2m on an ECCurve.F2m, since m, a, mu and si are read
		// from that curve.
		if (!(point instanceof ECPoint.F2m)) {
			throw new IllegalArgumentException(
					"Only ECPoint.F2m can be "
							+ "used in WTauNafMultiplier");
		}

		ECPoint.F2m p = (ECPoint.F2m) point;
		ECCurve.F2m curve = (ECCurve.F2m) p.getCurve();
		int m = curve.getM();
		byte a = curve.getA().toBigInteger().byteValue();
		byte mu = curve.getMu();

		ZTauElement rho = Tnaf.partModReduction(k, m, a, curve.getSi(), mu, (byte) 10);

		return multiplyWTnaf(p, rho, preCompInfo, a, mu);
	}

	private ECPoint.F2m multiplyWTnaf(ECPoint.F2m p, ZTauElement lambda, PreCompInfo preCompInfo, byte a, byte mu) {
		// Digit representatives are chosen by the curve coefficient a: alpha0 when a is 0,
		// otherwise alpha1.
		ZTauElement[] alpha = (a == 0) ? Tnaf.alpha0 : Tnaf.alpha1;
		BigInteger tw = Tnaf.getTw(mu, 4);

		// Window width 4 with modulus 2^4 = 16. Each nonzero digit's absolute value indexes pu, so
		// the table from Tnaf.getPreComp must cover every digit this expansion can produce.
		byte[] u = Tnaf.tauAdicWNaf(mu, lambda, (byte) 4, BigInteger
				.valueOf(16), tw, alpha);

		return multiplyFromWTnaf(p, u, preCompInfo);
	}

	private static ECPoint.F2m multiplyFromWTnaf(ECPoint.F2m p, byte[] u, PreCompInfo preCompInfo) {
		byte a = (byte) ((ECCurve.F2m) p.getCurve()).getA().toBigInteger().byteValue();
		ECPoint.F2m[] pu; 

		// A holder of any other type is ignored. The new table is cached on p so later calls with
		// that holder skip the precomputation.
		if ((preCompInfo == null) || (!(preCompInfo instanceof WTauNafPreCompInfo))) {
			pu = Tnaf.getPreComp(p, a);

			WTauNafPreCompInfo pre = new WTauNafPreCompInfo(pu);
			p.setPreCompInfo(pre);
		} else {
			pu = ((WTauNafPreCompInfo) preCompInfo).getPreComp();
		}

		// q = infinity
		ECPoint.F2m q = (ECPoint.F2m) p.getCurve().getInfinity();
		// Evaluates from the most significant digit: q = tau(q) + u[i]*P each step. A zero digit
		// only applies tau, and an empty u yields infinity.
		for (int i = u.length - 1; i >= 0; i--) {
			q = Tnaf.tau(q);
			if (u[i] != 0) {
				if (u[i] > 0) {
					q = q.addSimple(pu[u[i]]);
				} else {
					// u[i] < 0
					q = q.subtractSimple(pu[-u[i]]);
				}
			}
		}

		return q;
	}
}
