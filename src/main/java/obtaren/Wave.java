package obtaren;

//simplest waveform
public class Wave {
	public double[] magnitudes;
	public double dT; //sampling period
	public double t0; //initial time

	/**
	 * The array is stored by reference; dT of 1 and t0 of 0 put sample k at time k.
	 */
	public Wave(double[] mags) {
		magnitudes = mags;
		dT = 1;
		t0 = 0;
	}

}
