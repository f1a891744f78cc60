/*
 * Degree-based trigonometry on floats: atan2 and asin read precomputed tables, while sin, cos and
 * sqrt pass through to java.lang.Math. atan2 picks an entry from a 256-entry arctangent table by
 * the ratio of the smaller to the larger magnitude, then folds it into 0 to 180 degrees by the
 * signs of its arguments. On its first call, asin builds a bucket index over a 91-entry table
 * whose positions stand for the degrees 0 to 90, and it then interpolates between neighbouring
 * entries.
 */
package ralrarex.android.math;

/**
 * 三角関数クラス
 */
public final class Trig {
	//アークタンジェントテーブル
	private static final float[] atanTable = {
		0.0f,0.22363281f,0.44750977f,0.6713867f,0.89501953f,1.1188965f,1.3425293f,
		1.5661621f,1.7897949f,2.0134277f,2.2368164f,2.460205f,2.6835938f,2.9069824f,3.130127f,3.3532715f,
		3.5761719f,3.7990723f,4.0219727f,4.244629f,4.467041f,4.689453f,4.911621f,5.133789f,5.355713f,
		5.5773926f,5.7990723f,6.020508f,6.241699f,6.4628906f,6.683838f,6.904541f,7.125f,7.345215f,
		7.5651855f,7.784912f,8.004639f,8.223877f,8.443115f,8.661865f,8.880615f,9.098877f,9.316895f,
		9.534668f,9.752197f,9.969482f,10.186523f,10.403076f,10.619629f,10.835693f,11.05127f,11.266846f,
		11.481934f,11.696533f,11.911133f,12.125244f,12.338867f,12.55249f,12.765381f,12.978027f,13.19043f,
		13.402344f,13.614014f,13.825195f,14.036133f,14.246582f,14.456543f,14.66626f,14.875488f,15.084473f,
		15.292969f,15.500977f,15.708496f,15.9157715f,16.122559f,16.328857f,16.534668f,16.740234f,16.945312f,
		17.149658f,17.354004f,17.557617f,17.760742f,17.963623f,18.165771f,18.367676f,18.569092f,18.769775f,
		18.970215f,19.170166f,19.369629f,19.568604f,19.76709f,19.965088f,20.162598f,20.359375f,20.555908f,
		20.751953f,20.947266f,21.142334f,21.33667f,21.530762f,21.724121f,21.916992f,22.109375f,22.30127f,
		22.492432f,22.68335f,22.873535f,23.063232f,23.252441f,23.441162f,23.62915f,23.816895f,24.003906f,
		24.19043f,24.376465f,24.561768f,24.746582f,24.930908f,25.114746f,25.297852f,25.480713f,25.662598f,
		25.844238f,26.02539f,26.20581f,26.385498f,26.564941f,26.743652f,26.921875f,27.09961f,27.276611f,
		27.453125f,27.62915f,27.804443f,27.979248f,28.153564f,28.327393f,28.500488f,28.673096f,28.84497f,
		29.016357f,29.187256f,29.357666f,29.527344f,29.696533f,29.865234f,30.033203f,30.200684f,30.367432f,
		30.533936f,30.699707f,30.864746f,31.029297f,31.19336f,31.356934f,31.519775f,31.682129f,31.843994f,
		32.00537f,32.166016f,32.325928f,32.485596f,32.64453f,32.80298f,32.960693f,33.118164f,33.27466f,
		33.43091f,33.586426f,33.741455f,33.895996f,34.05005f,34.20337f,34.3562f,34.5083f,34.660156f,
		34.81128f,34.961914f,35.111816f,35.261475f,35.4104f,35.558838f,35.706543f,35.85376f,36.000732f,
		36.14673f,36.29248f,36.437744f,36.582275f,36.72632f,36.869873f,37.012695f,37.155273f,37.29712f,
		37.438477f,37.579346f,37.719482f,37.859375f,37.998535f,38.13745f,38.275635f,38.413086f,38.550293f,
		38.68701f,38.822998f,38.95874f,39.09375f,39.22827f,39.362305f,39.49585f,39.628906f,39.761475f,
		39.89331f,40.024902f,40.15576f,40.286377f,40.41626f,40.5459f,40.674805f,40.803223f,40.931396f,
		41.058838f,41.18579f,41.312256f,41.438232f,41.563965f,41.688965f,41.813477f,41.9375f,42.06128f,
		42.184326f,42.306885f,42.4292f,42.55078f,42.67212f,42.792725f,42.913086f,43.03296f,43.152344f,
		43.27124f,43.38965f,43.50757f,43.625f,43.742188f,43.858643f,43.974854f,44.090576f,44.20581f,
		44.320557f,44.434814f,44.54883f,44.66211f,44.775146f,44.887695f};

	//アークサインテーブル
	private static final float[] asinTable = {
		0.0f,0.016845703f,0.033691406f,0.052246094f,0.0690918f,0.08569336f,
		0.104003906f,0.12084961f,0.13916016f,0.15576172f,0.17236328f,0.19067383f,0.20703125f,0.22363281f,
		0.24145508f,0.2578125f,0.27563477f,0.29174805f,0.30786133f,0.3251953f,0.3413086f,0.3569336f,
		0.37426758f,0.38964844f,0.40673828f,0.42211914f,0.43725586f,0.45361328f,0.46875f,0.48364258f,
		0.49951172f,0.51416016f,0.52978516f,0.5439453f,0.55810547f,0.5732422f,0.5871582f,0.60058594f,
		0.6152344f,0.62841797f,0.6425781f,0.6555176f,0.6682129f,0.6816406f,0.6940918f,0.70703125f,
		0.71899414f,0.73046875f,0.7429199f,0.7541504f,0.7651367f,0.77685547f,0.7873535f,0.798584f,
		0.80859375f,0.8183594f,0.8288574f,0.83813477f,0.8474121f,0.8569336f,0.8654785f,0.8745117f,
		0.88256836f,0.89038086f,0.89868164f,0.90600586f,0.9128418f,0.92041016f,0.9267578f,0.93359375f,
		0.9394531f,0.94506836f,0.95092773f,0.9560547f,0.9609375f,0.9658203f,0.9699707f,0.97436523f,
		0.97802734f,0.9814453f,0.9848633f,0.9875488f,0.98999023f,0.99243164f,0.99438477f,0.99609375f,
		0.9975586f,0.99853516f,0.9992676f,0.99975586f,1.0f};

	/**
	 * Holds 101 buckets, one per hundredth of input from 0 to 1. Bucket b holds the first table
	 * position whose value times 100 truncates to b, or -1 if none does. It is null until the
	 * first asin call.
	 */
	private static int[] asinIndex;
	
	/**
	 * コンストラクタ。
	 *
	 */
	private Trig() {
	}

	/**
	 * 絶対値の取得。
	 */
	public static float abs(float a) {
		// -0.0f passes the >= test and is returned unchanged.
		return a >= 0.0f ? a : -a;
	}

	/**
	 * 座標情報から角度を取得する。
	 * （正値で角度を取得する。）
	 * 
	 * @return atan2
	 */
	public static float atan2(float hensu, float takasa) {
		final int rightAngle = 90;
		float result;

		// A zero first argument returns 90 before the second is looked at, so (0, 0) also gives
		// 90.
		if (hensu == 0.0f) {
			return 90;
		}
		// A zero second argument with a nonzero first gives 0, even when the first is negative.
		if (takasa == 0.0f) {
			return 0.0f;
		}
		float dhensu = Math.abs(hensu);
		float dtakasa = Math.abs(takasa);
		int index;
		//比率からテーブルのインデックスを求める
		if (dhensu > dtakasa) {
			index = (int)(atanTable.length * (dtakasa / dhensu));
		} else {
			index = (int)(atanTable.length * (dhensu / dtakasa));
		}
		if (index < 0) {
			index = 0;
		}
		// Equal magnitudes give exactly the table length, which is clamped to the last entry,
		// 44.887695.
		if (index >= atanTable.length) {
			index = atanTable.length - 1;
		}
		result = atanTable[index];
		// When the second magnitude is larger, the table value is measured from the other axis and
		// is taken from 90.
		if (dhensu < dtakasa) {
			result = rightAngle - result;
		}
		// Opposite signs give 180 minus the angle. E.g. (-1, 2) reads entry 128, 26.564941; 90
		// minus that is 63.435, and the result is 116.565. Equal signs keep the first-quadrant
		// value, so (1, 1) and (-1, -1) both return 44.887695.
		if (hensu * takasa < 0.0f) {
			result = 2.0f * rightAngle - result;
		}
		return result;
	}
	
	/**
	 * アークサインを取得する(度)
	 * 
	 * @return asin
	 */
	public static float asin(float value) {
		// NaN fails both comparisons, so it passes this check and reaches the NaN test below.
		if (value < -1.0f || 1.0f < value) {
			throw new ArithmeticException("asin OutOfRange:" + value + " / [-1, 1]");
		}
		if (Float.isNaN(value)) {
			throw new IllegalArgumentException();
		}

		//インデックステーブルの作成
		if (asinIndex == null) {
			// There are 101 slots so that 1.0, which maps to 100, has a bucket.
			asinIndex = new int[101];
			//値を埋めておく
			for (int i = 0;i < asinIndex.length;i++) {
				asinIndex[i] = -1;
			}
			//作成
			for (int i = 0;i < asinTable.length;i++) {
				// E.g. entry 39, 0.62841797, truncates to 62 and fills bucket 62, since entry 38
				// went to bucket 61.
				int index = (int)(asinTable[i] * 100);
				if (asinIndex[index] == -1) {
					asinIndex[index] = i;
				}
			}
			for (int i = 1;i < asinTable.length;i++) {
				if (asinTable[i] == -1) {
					asinTable[i] = asinTable[i - 1];
				}
			}
		}
		// Negative inputs use the magnitude and negate the result at the end, so asin(-v) equals
		// -asin(v).
		boolean minus = value < 0.0f;
		value = Math.abs(value);
		//格納場所を取得
		int index = asinIndex[(int)(value * 100)];
		// The scan moves up while the next entry is not above value, ending on the last entry at
		// or below it.
		for (;index < asinTable.length - 1;index++) {
			if (value < asinTable[index + 1]) {
				break;
			}
		}
		float result;
		// Reaching the last position needs a value not below 1.0, so after the range check only
		// 1.0 gets here, with nothing left to interpolate.
		if (index == asinTable.length - 1) {
			result = asinTable.length - 1;
		} else {
			//補完比率を設定
			float scale = asinTable[index + 1] - asinTable[index];
			// Entry positions 0..90 serve as the angle, and the fraction between neighbours is
			// added linearly. For 0.629 the scan starts at entry 39 (0.62841797) with 0.6425781
			// next: 39 + 0.00058/0.01416 ≈ 39.04.
			result = ((value - asinTable[index]) / scale) + index;
		}
		if (minus) {
			result = -result;
		}
		// 1 gives 90, 0 gives 0 and -1 gives -90.
		return result;
	}

	/**
	 * コサインを取得する。（度）
	 */
	public static float cos(float kakudo) {
		// Degrees are converted to radians, and the double result is narrowed to float.
		return (float)Math.cos(Math.toRadians(kakudo));
	}

	/**
	 * サインを取得する。（度）
	 */
	public static float sin(float kakudo) {
		// Uses the same conversion as cos.
		return (float)Math.sin(Math.toRadians(kakudo));
	}

	public static float sqrt(float value) {
		// Computed in double and narrowed to float; a negative input gives NaN.
		return (float) Math.sqrt(value);
	}
}
