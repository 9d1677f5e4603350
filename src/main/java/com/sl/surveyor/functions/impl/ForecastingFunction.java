/*
 * Turns each input series into a forecast series and collects them into one SeriesArray. forecast
 * copies the Y values into an array indexed 0..n-1 and derives an average point spacing from the
 * first and last X. It then fits the chosen Model through fit and samples that model at the
 * fractional point indices matching each projected timestamp. The Model interface keeps in-sample
 * values (fitted, used only for accuracy scores and best-fit choice) apart from out-of-sample
 * valueAt. The static model builders do not depend on the function instance and take
 * already-parsed property values.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.math.linear.Array2DRowRealMatrix;
import org.apache.commons.math.linear.ArrayRealVector;
import org.apache.commons.math.linear.QRDecompositionImpl;
import org.apache.commons.math.linear.RealMatrix;
import org.jfree.data.xy.XYSeries;

/**
 * The "forecasting" function: fits a model to each input series (points taken in order, one step
 * per point) and projects it "projection" days past the last point, at the data's own point size
 * or at the size the "type" property asks for. Models: polynomial regression of a given order,
 * the best polynomial (order 1 to "polynomial-order", by the smallest mean squared error; with
 * "exponential-best-fit" an exponential fit also competes), moving average over "period" points,
 * weighted moving average ("weights", oldest first), and single (Hunter or Roberts approach),
 * double (Holt) and triple (Holt-Winters, "seasonality-points") exponential smoothing with alpha,
 * beta and gamma. The result holds the input data (display-data), then the forecast series (or
 * only its last point with projected-value); each accuracy indicator asked for (AIC, bias, MAD,
 * MAPE, MSE, SAE over the fitted points) is set as a property of the forecast series.
 */
public class ForecastingFunction extends BaseForecastFunction {

	public static final String POLYNOMIAL_BEST_FIT = "Polynomial Best Fit";
	public static final String POLYNOMIAL = "Polynomial";
	public static final String MOVING_AVERAGE = "Moving Average";
	public static final String WEIGHTED_MOVING_AVERAGE = "Weighted Moving Average";
	public static final String SINGLE_EXPONENTIAL = "Single Exponential Smoothing";
	public static final String DOUBLE_EXPONENTIAL = "Double Exponential Smoothing";
	public static final String TRIPLE_EXPONENTIAL = "Triple Exponential Smoothing";
	public static final String[] MODEL_TYPES = { POLYNOMIAL_BEST_FIT, POLYNOMIAL, MOVING_AVERAGE, WEIGHTED_MOVING_AVERAGE,
			SINGLE_EXPONENTIAL, DOUBLE_EXPONENTIAL, TRIPLE_EXPONENTIAL };

	public static final String AIC = "AIC";
	public static final String BIAS = "Bias";
	public static final String MAD = "MAD";
	public static final String MAPE = "MAPE";
	public static final String MSE = "MSE";
	public static final String SAE = "SAE";
	public static final String[] ACCURACY_INDICATOR_TYPES = { AIC, BIAS, MAD, MAPE, MSE, SAE };

	private static final int DEFAULT_POLYNOMIAL_ORDER = 3;
	private static final double DEFAULT_ALPHA = 0.5;
	private static final double DEFAULT_BETA = 0.3;
	private static final double DEFAULT_GAMMA = 0.3;

	public ForecastingFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) {
		super(inputs, props, def);
	}

	@Override
	public String getName() {
		return "forecasting";
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Data evaluateEx(Map evalContext) throws EvaluationException {
		Data data = inputs.get(0).evaluate(evalContext, getViewLogger());
		// The result is always a new SeriesArray, even for a single input Series, and copies the
		// input's attributes.
		SeriesArray result = new SeriesArray(data.getName());
		result.setAttributes(data);
		if (data instanceof Series) {
			forecast(evalContext, (Series) data, result);
		} else if (data instanceof SeriesArray) {
			for (Data item : ((SeriesArray) data).getItems()) {
				forecast(evalContext, (Series) item, result);
			}
		} else {
			throw new EvaluationException(this, "Unsupported input type - requires Series or SeriesArray");
		}
		return result;
	}

	@SuppressWarnings("rawtypes")
	private void forecast(Map context, Series series, SeriesArray result) throws EvaluationException {
		XYSeries xy = series.getValues();
		int n = xy.getItemCount();
		// Two points are the minimum because the point size divides by n - 1.
		if (n < 2) {
			throw new EvaluationException(this, "Not enough data points to generate a forecast (min = 2)");
		}
		double[] y = new double[n];
		for (int i = 0; i < n; i++) {
			y[i] = xy.getY(i).doubleValue();
		}
		long lastX = xy.getX(n - 1).longValue();
		// Average spacing, truncated to int: e.g. X values 0, 100, 300 give (300 - 0) / 2 = 150.
		int pointSize = (int) ((lastX - xy.getX(0).longValue()) / (n - 1));

		POINT_SIZE_TYPE pointSizeType = getProjectedPointSizeType(getProjectionPointSizeProperty(), pointSize);
		Double days = getPropDouble("projection", context);
		long steps = getProjectionSizePoints(days == null ? 1.0 : days, pointSize, pointSizeType);

		String model = getPropString("forecasting-model", context);
		if (model == null) {
			model = POLYNOMIAL_BEST_FIT;
		}
		Model m = fit(model, y, context);

		// forecast points: the model's value at the point index matching each projected time
		XYSeries fc = new XYSeries(series.getName() + " (" + model + ")", true, false);
		// For the default point size the walk starts at the last X as it is; otherwise the start
		// is first passed through getAlignedTimeStamp.
		long t = pointSizeType == POINT_SIZE_TYPE.DEFAULT ? lastX : getAlignedTimeStamp(lastX, pointSizeType, true);
		for (long k = 0; k < steps; k++) {
			t = incrementTimeStamp(t, pointSize, pointSizeType);
			// Maps a timestamp back to a point index: with spacing 150 and last X 300, t = 450
			// gives index (n-1) + 1. A zero spacing falls back to one index per step.
			double index = pointSize > 0 ? (n - 1) + (double) (t - lastX) / pointSize : n - 1 + k + 1;
			fc.add(Long.valueOf(t), Double.valueOf(m.valueAt(index)));
		}

		boolean displayData = getPropBoolean("display-data", context);
		boolean projectedValue = getPropBoolean("projected-value", context);
		// The original series is included only when the full forecast is shown, never next to a
		// single projected value.
		if (displayData && !projectedValue) {
			result.add(series);
		}
		Series forecast;
		// With projected-value only the final forecast point is kept; an empty forecast falls
		// through to the empty full series.
		if (projectedValue && fc.getItemCount() > 0) {
			XYSeries last = new XYSeries(fc.getKey(), true, false);
			last.add(fc.getDataItem(fc.getItemCount() - 1));
			forecast = new Series(last);
		} else {
			forecast = new Series(fc);
		}
		forecast.setAttributes(series);
		forecast.setProperty("forecasting-model", model);
		forecast.setProperty("trend", "trend");

		String indicators = getPropString("accuracy-indicators", context);
		if (indicators != null) {
			// Each comma-separated name is scored by accuracy; an unknown name falls through to
			// MSE there.
			for (String ind : indicators.split(",")) {
				ind = ind.trim();
				if (ind.length() > 0) {
					forecast.setProperty(ind, Double.valueOf(accuracy(ind, y, m)));
				}
			}
		}
		result.add(forecast);
	}

	/** A fitted model: its value at a (fractional) point index. */
	interface Model {
		double valueAt(double index);

		/** The model's one-step fitted value for point i, or NaN when it has none. */
		double fitted(int i);

		/**
		 * Counted into the AIC penalty, 2 per parameter.
		 */
		int parameterCount();
	}

	@SuppressWarnings("rawtypes")
	private Model fit(String model, double[] y, Map context) throws EvaluationException {
		// Model names match the MODEL_TYPES constants without regard to case; anything else
		// reaches the error at the end.
		if (POLYNOMIAL.equalsIgnoreCase(model)) {
			Integer order = getPropInteger("polynomial-order", context);
			return polynomial(y, order == null ? DEFAULT_POLYNOMIAL_ORDER : order);
		} else if (POLYNOMIAL_BEST_FIT.equalsIgnoreCase(model)) {
			Integer maxOrder = getPropInteger("polynomial-order", context);
			Model best = null;
			double bestMse = Double.MAX_VALUE;
			// Orders stop below the point count, since n points fix at most an order n-1 curve;
			// with two points only order 1 is tried.
			for (int order = 1; order <= (maxOrder == null ? DEFAULT_POLYNOMIAL_ORDER : maxOrder) && order < y.length; order++) {
				Model m = polynomial(y, order);
				// Because of the 0.999 margin, an order-2 MSE of 9.995 does not replace an order-1
				// MSE of 10; it would have to fall below 9.99.
				double mse = accuracy(MSE, y, m);
				// a higher order must do clearly better to be chosen
				if (mse < bestMse * 0.999) {
					best = m;
					bestMse = mse;
				}
			}
			if (getPropBoolean("exponential-best-fit", context)) {
				Model e = exponential(y);
				// The exponential fit is held to the same margin against the best polynomial's
				// MSE; null, from a non-positive value, keeps the polynomial.
				if (e != null && accuracy(MSE, y, e) < bestMse * 0.999) {
					best = e;
				}
			}
			// best is null only when no order was tried (polynomial-order below 1) or every MSE
			// was NaN; a straight line is then used.
			return best != null ? best : polynomial(y, 1);
		} else if (MOVING_AVERAGE.equalsIgnoreCase(model)) {
			Integer period = getPropInteger("period", context);
			// Without period the window is 3 points, or fewer when the series is shorter; a given
			// period is also capped at the series length.
			int p = period == null ? Math.max(1, Math.min(y.length, 3)) : period;
			double[] w = new double[Math.min(p, y.length)];
			java.util.Arrays.fill(w, 1.0);
			return movingAverage(y, w);
		} else if (WEIGHTED_MOVING_AVERAGE.equalsIgnoreCase(model)) {
			String weights = getPropString("weights", context);
			if (weights == null || weights.trim().length() == 0) {
				throw new EvaluationException(this, "The weights property is required for " + model);
			}
			String[] parts = weights.split(",");
			// When there are more weights than points, the leftmost (oldest) weights are dropped:
			// weights 1,2,3 over two points become 2,3.
			double[] w = new double[Math.min(parts.length, y.length)];
			for (int i = 0; i < w.length; i++) {
				w[i] = Double.parseDouble(parts[parts.length - w.length + i].trim());
			}
			return movingAverage(y, w);
		} else if (SINGLE_EXPONENTIAL.equalsIgnoreCase(model)) {
			// Any approach other than Roberts, including none at all, uses Hunter.
			boolean roberts = "Roberts".equalsIgnoreCase(getPropString("approach", context));
			return singleExponential(y, value(getPropDouble("alpha", context), DEFAULT_ALPHA), roberts);
		} else if (DOUBLE_EXPONENTIAL.equalsIgnoreCase(model)) {
			return doubleExponential(y, value(getPropDouble("alpha", context), DEFAULT_ALPHA),
					value(getPropDouble("beta", context), DEFAULT_BETA));
		} else if (TRIPLE_EXPONENTIAL.equalsIgnoreCase(model)) {
			Integer season = getPropInteger("seasonality-points", context);
			// Two full seasons are needed because the starting trend compares the means of the
			// first two seasons.
			if (season == null || season < 2 || season * 2 > y.length) {
				throw new EvaluationException(this, model + " needs seasonality-points of at least 2 and two seasons of data");
			}
			return tripleExponential(y, value(getPropDouble("alpha", context), DEFAULT_ALPHA),
					value(getPropDouble("beta", context), DEFAULT_BETA), value(getPropDouble("gamma", context), DEFAULT_GAMMA), season);
		}
		throw new EvaluationException(this, "Unknown forecasting model '" + model + "'");
	}

	private static double value(Double d, double def) {
		return d == null ? def : d;
	}

	/** Least squares polynomial over the point index. */
	static Model polynomial(double[] y, int order) {
		int n = y.length;
		// Row i of the design matrix is 1, i, i^2, ...; QR solves the least-squares system, giving
		// the coefficients lowest power first.
		RealMatrix x = new Array2DRowRealMatrix(n, order + 1);
		for (int i = 0; i < n; i++) {
			double v = 1;
			for (int j = 0; j <= order; j++) {
				x.setEntry(i, j, v);
				v *= i;
			}
		}
		final double[] c = new QRDecompositionImpl(x).getSolver().solve(new ArrayRealVector(y)).getData();
		return new Model() {
			public double valueAt(double index) {
				double v = 0, p = 1;
				for (double coef : c) {
					v += coef * p;
					p *= index;
				}
				return v;
			}

			public double fitted(int i) {
				return valueAt(i);
			}

			public int parameterCount() {
				return c.length;
			}
		};
	}

	/** y = a * e^(b * index), fitted on ln(y); null when a value is not positive. */
	static Model exponential(double[] y) {
		double[] ly = new double[y.length];
		for (int i = 0; i < y.length; i++) {
			if (y[i] <= 0) {
				return null;
			}
			ly[i] = Math.log(y[i]);
		}
		// A straight line through ln(y) gives ln a + b * index; valueAt exponentiates it back, so
		// its values are always positive.
		final Model line = polynomial(ly, 1);
		return new Model() {
			public double valueAt(double index) {
				return Math.exp(line.valueAt(index));
			}

			public double fitted(int i) {
				return valueAt(i);
			}

			public int parameterCount() {
				return 2;
			}
		};
	}

	/** Weighted average of the last weights.length points (weights oldest first), held flat. */
	static Model movingAverage(final double[] y, final double[] weights) {
		final int p = weights.length;
		// avg[i] averages the p points before index i, so avg has y.length + 1 slots and the first
		// p stay NaN; e.g. p = 3 gives avg[3] from y[0..2].
		final double[] avg = new double[y.length + 1];
		java.util.Arrays.fill(avg, Double.NaN);
		double wsum = 0;
		for (double w : weights) {
			wsum += w;
		}
		for (int i = p; i <= y.length; i++) {
			double s = 0;
			for (int k = 0; k < p; k++) {
				s += weights[k] * y[i - p + k];
			}
			avg[i] = s / wsum;
		}
		// The extra last slot averages the final p points and is used as a flat forecast for every
		// future index.
		final double last = avg[y.length];
		return new Model() {
			public double valueAt(double index) {
				return last;
			}

			public double fitted(int i) {
				// The first p fitted values are NaN, so accuracy skips those points.
				return avg[i];
			}

			public int parameterCount() {
				return p;
			}
		};
	}

	/**
	 * Hunter: s(t) = alpha*y(t) + (1-alpha)*s(t-1), forecast s(t) for t+1. Roberts: s(t) =
	 * alpha*y(t-1) + (1-alpha)*s(t-1), forecast s for t.
	 */
	static Model singleExponential(final double[] y, double alpha, boolean roberts) {
		final double[] fit = new double[y.length + 1];
		java.util.Arrays.fill(fit, Double.NaN);
		// Smoothing starts from the first value, so fit[0] stays NaN and the first point is never
		// scored.
		double s = y[0];
		for (int t = 1; t <= y.length; t++) {
			if (roberts) {
				s = alpha * y[t - 1] + (1 - alpha) * s;
				fit[t] = s;
			} else {
				// Hunter stores the level before taking in y[t], so fit[t] is a one-step-ahead
				// forecast; e.g. alpha 0.5 with y 10, 20 gives fit[1] = 10 and a final level of
				// 15.
				fit[t] = s;
				if (t < y.length) {
					s = alpha * y[t] + (1 - alpha) * s;
				}
			}
		}
		// Both approaches end with s equal to fit[y.length], so either way the last smoothed level
		// is forecast flat.
		final double level = roberts ? fit[y.length] : s;
		return new Model() {
			public double valueAt(double index) {
				return level;
			}

			public double fitted(int i) {
				return fit[i];
			}

			public int parameterCount() {
				return 1;
			}
		};
	}

	/** Holt's linear method. */
	static Model doubleExponential(final double[] y, double alpha, double beta) {
		final double[] fit = new double[y.length];
		java.util.Arrays.fill(fit, Double.NaN);
		// Level starts at the first value and trend at the first difference, so fit[0] stays NaN;
		// e.g. y 10, 12 gives fit[1] = 12.
		double level = y[0];
		double trend = y[1] - y[0];
		for (int t = 1; t < y.length; t++) {
			fit[t] = level + trend;
			double prevLevel = level;
			level = alpha * y[t] + (1 - alpha) * (level + trend);
			trend = beta * (level - prevLevel) + (1 - beta) * trend;
		}
		final double l = level, b = trend;
		final int last = y.length - 1;
		return new Model() {
			public double valueAt(double index) {
				// Inside the data this returns the one-step fitted value, with index 0 rounded up
				// to 1 to avoid the NaN slot; past the data it extends the final level by trend
				// per step.
				return index <= last ? fit[Math.max(1, (int) Math.round(index))] : l + b * (index - last);
			}

			public double fitted(int i) {
				return fit[i];
			}

			public int parameterCount() {
				return 2;
			}
		};
	}

	/** Additive Holt-Winters with the given season length. */
	static Model tripleExponential(final double[] y, double alpha, double beta, double gamma, final int season) {
		int n = y.length;
		final double[] seasonal = new double[n + season];
		final double[] fit = new double[n];
		java.util.Arrays.fill(fit, Double.NaN);
		// The starting level is the first season's mean and the trend is the per-point change
		// between the first two seasons' means; the starting seasonal offsets are the first
		// season's deviations from its mean.
		double avg1 = 0, avg2 = 0;
		for (int i = 0; i < season; i++) {
			avg1 += y[i] / season;
			avg2 += y[i + season] / season;
		}
		double level = avg1;
		double trend = (avg2 - avg1) / season;
		for (int i = 0; i < season; i++) {
			seasonal[i] = y[i] - avg1;
		}
		// Fitting starts at the second season, so points in the first season keep NaN fits and are
		// not scored.
		for (int t = season; t < n; t++) {
			fit[t] = level + trend + seasonal[t - season];
			double prevLevel = level;
			level = alpha * (y[t] - seasonal[t - season]) + (1 - alpha) * (level + trend);
			trend = beta * (level - prevLevel) + (1 - beta) * trend;
			seasonal[t] = gamma * (y[t] - level) + (1 - gamma) * seasonal[t - season];
		}
		final double l = level, b = trend;
		final int last = n - 1;
		return new Model() {
			public double valueAt(double index) {
				if (index <= last) {
					int i = (int) Math.round(index);
					// Inside the data, unfitted first-season points return their actual value.
					return Double.isNaN(fit[i]) ? y[i] : fit[i];
				}
				double h = index - last;
				// Takes the offset from the last stored season: with season 4 and last = 9, h = 1
				// uses seasonal[6], and h = 5 wraps back to seasonal[6].
				int s = last - season + 1 + (((int) Math.ceil(h) - 1) % season);
				return l + b * h + seasonal[s];
			}

			public double fitted(int i) {
				return fit[i];
			}

			public int parameterCount() {
				return 3;
			}
		};
	}

	/** An accuracy indicator over the points the model has a fitted value for. */
	static double accuracy(String indicator, double[] y, Model m) {
		List<double[]> pairs = new ArrayList<double[]>();
		for (int i = 0; i < y.length; i++) {
			double f = m.fitted(i);
			if (!Double.isNaN(f)) {
				pairs.add(new double[] { y[i], f });
			}
		}
		// Only points with a non-NaN fitted value count, so n can be smaller than the series
		// length.
		int n = pairs.size();
		if (n == 0) {
			return Double.NaN;
		}
		double sum = 0, sumAbs = 0, sumSq = 0, sumPct = 0;
		for (double[] p : pairs) {
			double e = p[0] - p[1];
			sum += e;
			sumAbs += Math.abs(e);
			sumSq += e * e;
			// Zero actual values are left out of the percentage sum but still count in the divisor
			// n.
			if (p[0] != 0) {
				sumPct += Math.abs(e / p[0]);
			}
		}
		if (BIAS.equalsIgnoreCase(indicator)) {
			return sum / n;
		} else if (MAD.equalsIgnoreCase(indicator)) {
			return sumAbs / n;
		} else if (MAPE.equalsIgnoreCase(indicator)) {
			return 100.0 * sumPct / n;
		} else if (SAE.equalsIgnoreCase(indicator)) {
			return sumAbs;
		} else if (AIC.equalsIgnoreCase(indicator)) {
			double mse = sumSq / n;
			// n * ln(MSE) + 2k; MIN_VALUE keeps a perfect fit from taking ln(0). E.g. n 10, MSE 1,
			// k 2 gives 4.
			return n * Math.log(Math.max(mse, Double.MIN_VALUE)) + 2 * m.parameterCount();
		}
		// Reached by any name not matched above, unknown names included.
		return sumSq / n; // MSE
	}
}
