/*
 * Turns a license key into one of two concrete license kinds and checks that license against the
 * current host, product and build date. createLicense first tries to decode the key with the key
 * file. If that yields no cleartext, it reads the key as an EnterpriseProductLicense, builds an
 * HSLicense and sets the global App.isInterMapper flag as a side effect. Otherwise it splits the
 * cleartext on ';' and builds a TQLicense. Callers then call validate, which throws a checked
 * exception for the first check that fails.
 */
package com.sl.surveyor.utils;

import com.elratia.licensing.EnterpriseProductLicense;
import com.sl.surveyor.App;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Abstract license class which contains implementation of all common functionality for license
 * and utility functions for obtaining the correct license type from string.
 */
public abstract class License {
	public static final String TYPE_FULL = "FULL";
	public static final String TYPE_TERM = "TERM";
	public static final String TYPE_EVAL = "EVAL";

	/**
	 * Surveyor ElraTia License
	 */
	public final static class HSLicense extends License {
		/**
		 * Private, so createLicense is the only place that builds instances.
		 */
		private HSLicense(String key, Date expires, String type, String info, String product, String host, String systems, boolean vcmEnterprise) {
			super(key, expires, type, info, product, host, systems, vcmEnterprise);
		}

		@Override
		public boolean isElraTia() {
			return true;
		}

		@Override
		public void validate(String productName, Date productBuildDate) throws UnsupportedProductException, InvalidKeyException, UnlicensedHostException, ExpiredDateException, UnlicensedException {
			// For this kind, the host field holds the license hash that came from the
			// EnterpriseProductLicense, not a host name.
			String licenseHash = getHost();
			// For InterMapper, we allow a wildcard: "0000000000"
			boolean checkForInterMapper = false;
			// A null hash or the wildcard value turns off the hardware check for InterMapper. Any
			// other hash turns it on only while App.isInterMapper is set.
			if (null != licenseHash && !"0000000000".equals(licenseHash)) {
				if (App.isInterMapper.get()) {
					checkForInterMapper = true;
				}
			}
			// Match HWID to key for all Surveyor keys, and for InterMapper keys unless we match the wildcard: "0000000000"
			if ((getType() == TYPE_FULL && App.isSurveyor()) || checkForInterMapper) {
				String hardwareIdHash = null;
				String hardwareId = App.getConfig().getHardwareId();
				// The hash is computed only when a hardware id is selected, because the assignment
				// sits after the null test. A null hash is reported as a missing MD5 algorithm.
				if (null == hardwareId || (hardwareIdHash = EnterpriseProductLicense.getMD5ShortHash(hardwareId)) == null) {
					String detailedMessage = null;
					if (null == hardwareId) {
						detailedMessage = "Please select a Hardware Id.";
					} else {
						detailedMessage = "Unable to hash selected Hardware Id: Missing MD5 algorithm.";
					}
					throw new UnlicensedHostException(detailedMessage);
				}
				// The comparison ignores case, so a hash in upper case matches the same hash in
				// lower case.
				if (!hardwareIdHash.equalsIgnoreCase(licenseHash)) {
					 throw new UnlicensedHostException("The license cannot be used on this host.\nSelected Hardware Id does not match.");
				}
			}

			// isExpired is false when there is no expiry date, so a TERM license with no date
			// never fails here.
			if (getType() == TYPE_TERM) {
				if (isExpired()) {
					ExpiredDateException e = new ExpiredDateException();
					e.setExpiryDate(getExpires());
					throw e;
				}
			}

			Date expirationDate = getExpires();
			// A FULL license with no expiry date is permanent and skips this check. One with a
			// date rejects any build dated after that date.
			if (getType() == TYPE_FULL && null != expirationDate && productBuildDate.after(expirationDate)) {
				UnlicensedException e = new UnlicensedException("This product is too new for your license");
				throw e;
			}
		}

		@Override
		public String getTypeDisplay() {
			String typeDisplay = "Unknown";

			// FULL maps to Permanent or Subscription, depending on whether an expiry date exists.
			// TERM maps to Temporary, and any other type maps to Unknown.
			if (TYPE_FULL.equalsIgnoreCase(getType())) {
				if (null == getExpires()) {
					typeDisplay = "Permanent";
				} else {
					typeDisplay = "Subscription";
				}
			} else if (TYPE_TERM.equalsIgnoreCase(getType())) {
				typeDisplay = "Temporary";
			}
			return typeDisplay;
		}
	}

	/**
	 * TQ License.
	 */
	public final static class TQLicense extends License {
		/**
		 * Day/month/year pattern that createLicense uses to parse the first field of the cleartext
		 * key.
		 */
		private final static String LICENSE_DATE_FORMAT = "dd/MM/yyyy";

		private TQLicense(String key, Date expires, String type, String info, String product, String host, String systems, boolean vcmEnterprise) {
			super(key, expires, type, info, product, host, systems, vcmEnterprise);
		}
		@Override
		public boolean isElraTia() {
			return false;
		}

		@Override
		public void validate(String productName, Date productBuildDate) throws UnsupportedProductException, InvalidKeyException, UnlicensedHostException, ExpiredDateException, UnlicensedException {
			// A null host or "*" means any host. Otherwise the lower-cased local host name must
			// start with the licensed name, so a license for "build" accepts the host "build-01".
			if (getHost() != null && !getHost().equals("*")) {
				String thisHost = null;
				try {
					// A local host name that can't be resolved is reported as an invalid key, not
					// as an unlicensed host.
					thisHost = InetAddress.getLocalHost().getHostName().toLowerCase();
				} catch (UnknownHostException e) {
					throw new InvalidKeyException("Server machine name could not be determined: " + e.getMessage());
				}

				String hostLicense = getHost().toLowerCase();
				if (!thisHost.startsWith(hostLicense)) {
					throw new UnlicensedHostException();
				}
			}

			if (!getProduct().equals("*")) {
				// This is a substring test, so a product list of "surveyor,other" accepts the
				// product name "surveyor".
				if (!getProduct().contains(productName)) {
					UnsupportedProductException e = new UnsupportedProductException();
					throw e;
				}
			}

			// A build date later than the current time fails every license type.
			if (productBuildDate.after(new Date())) {
				UnlicensedException e = new UnlicensedException("Build date is in the future!. License key has expired.");
				throw e;
			}

			// The == comparisons hold only because createLicense stores the interned TYPE_
			// constants, and these literals are the same interned strings.
			if ((getType() == "EVAL") || (getType() == "TERM")) {
				if (isExpired()) {
					ExpiredDateException e = new ExpiredDateException();
					e.setExpiryDate(getExpires());
					throw e;
				}
			}

			if (getType() == "FULL") {
				// For this kind, the expiry is never null, because createLicense either parses a
				// date or throws.
				if (productBuildDate.after(getExpires())) {
					UnlicensedException e = new UnlicensedException("This product is too new for your license");
					throw e;
				}
			}
		}

		@Override
		public String getTypeDisplay() {
			// Shows the stored type constant unchanged.
			return getType();
		}
	}

	/**
	 * Creates the License object, attempting to parse the given license key
	 *
	 * @param licenseKey
	 * @param keyFile
	 * @param thisProduct
	 * @return the parsed license
	 * @throws InvalidKeyException
	 * @throws UnlicensedHostException
	 * @throws UnsupportedProductException
	 */
	public static License createLicense(String licenseKey, File keyFile, String thisProduct) throws InvalidKeyException, UnlicensedHostException, UnsupportedProductException {
		// A null key is rejected before any decoding is tried.
		if (licenseKey == null) {
			throw new InvalidKeyException("No license key found. Should prompt for license.");
		}
		String cleartextKey = null;
		try {
			// Any decode failure leaves cleartextKey null, which sends the key down the
			// enterprise-license path below.
			cleartextKey = StringUtils.decode(licenseKey.trim(), keyFile);
		} catch (Exception e) {
			// Do not handle the exception to allow us to parse options further down
		}

		if (null == cleartextKey) {
			EnterpriseProductLicense epl = new EnterpriseProductLicense(licenseKey);
			// None (-1, a blank key) and invalid (0) are rejected, 1 maps to FULL, and any other
			// value maps to TERM.
			if (epl.getLicenseType() <= 0) {
				throw new InvalidKeyException("The license key could not be decoded.");
			}
			String licenseTypeStr = TYPE_TERM;
			if (epl.getLicenseType() == 1) {
				licenseTypeStr = TYPE_FULL;
			}
			String count = null;
			// A count is passed only for a limited, positive system count. null makes the
			// constructor store -1.
			if (!epl.isUnlimitedSystemCount() && epl.getAllowedSystemCount() > 0) {
				count = Integer.toString(epl.getAllowedSystemCount());
			}
			// Sets a global flag that HSLicense.validate and other callers read.
			App.isInterMapper.set(epl.isInterMapperProductCode().get());
			// The product is fixed and the info is "N/A". The license hash goes into the host slot
			// that validate reads back.
			return new HSLicense(licenseKey, epl.getExpirationDate(), licenseTypeStr, "N/A", "surveyor", epl.getLicenseHash(), count, epl.isVCMEnterprise());
		}

		// Field order is expiry;type;info;products;host;count. The first four fields are required,
		// and the last two are optional.
		StringTokenizer st = new StringTokenizer(cleartextKey, ";");
		String expiresStr;
		String typeStr;
		try {
			expiresStr = st.nextToken();
			typeStr = st.nextToken();
		} catch (Exception e) {
			throw new InvalidKeyException("The license key could not be decoded.");
		}

		String info = st.nextToken();

		Date expiry = null;
		try {
			SimpleDateFormat df = new SimpleDateFormat(TQLicense.LICENSE_DATE_FORMAT);
			expiry = df.parse(expiresStr);
		} catch (ParseException e) {
			throw new InvalidKeyException("The license expiry date could not be decoded: " + expiresStr);
		}

		// Normalizes any casing to the shared constant, so "full" becomes TYPE_FULL and the ==
		// checks in validate match.
		if (typeStr.equalsIgnoreCase(TYPE_FULL)) {
			typeStr = TYPE_FULL;
		} else if (typeStr.equalsIgnoreCase(TYPE_EVAL)) {
			typeStr = TYPE_EVAL;
		} else if (typeStr.equalsIgnoreCase(TYPE_TERM)) {
			typeStr = TYPE_TERM;
		} else {
			throw new InvalidKeyException("The license type '" + typeStr + "' is unknown");
		}

		String licensedProducts = st.nextToken();
		// "*" or any substring match accepts the product. Otherwise the exception carries both the
		// licensed product list and this product, for reporting.
		if (licensedProducts.equals("*") || licensedProducts.indexOf(thisProduct) != -1) {
			String thisHost = null;
			if (st.hasMoreTokens()) {
				thisHost = st.nextToken().toLowerCase();
			}

			String count = null;
			if (st.hasMoreTokens()) {
				count = st.nextToken();
			}

			// This path always sets the enterprise flag to true.
			return new TQLicense(licenseKey, expiry, typeStr, info, licensedProducts, thisHost, count, true);
		} else {
			UnsupportedProductException e = new UnsupportedProductException();
			e.setLicensedProducts(licensedProducts);
			e.setThisProduct(thisProduct);
			throw e;
		}
	}

	private String key;
	private Date expires;
	private String info;
	private String type;
	private String host;
	private String product;
	private int count;
	private boolean vcmEnterprise;

	private License(String key, Date expires, String type, String info, String product, String host, String systems, boolean vcmEnterprise) {
		this.key = key;
		this.expires = expires;
		this.info = info;
		this.type = type;
		this.host = host;
		this.product = product;
		this.count = -1;
		// null or "*" leaves count at -1. Any other text must be an integer, or the
		// NumberFormatException from parseInt propagates out of createLicense.
		if (systems != null && !systems.equals("*")) {
			this.count = Integer.parseInt(systems);
		}
		this.vcmEnterprise = vcmEnterprise;
	}

	/**
	 * Validates the license
	 *
	 * @param productName      the product name
	 * @param productBuildDate the product build date
	 * @throws UnsupportedProductException
	 * @throws InvalidKeyException
	 * @throws UnlicensedHostException
	 * @throws ExpiredDateException
	 * @throws UnlicensedException
	 */
	public abstract void validate(String productName, Date productBuildDate) throws UnsupportedProductException, InvalidKeyException, UnlicensedHostException, ExpiredDateException,
			UnlicensedException;

	@Override
	public String toString() {
		// The expiry is formatted with the default locale's date format, not the dd/MM/yyyy key
		// format. A missing expiry becomes an empty field.
		String expiresText = "";
		if (null != expires) {
			expiresText = DateFormat.getDateInstance().format(expires);
		}
		return expiresText + ";" + type + ";" + info + ";" + product + ";" + host + ";" + count;
	}

	/**
	 * Is this a ElraTia license or a TQ license
	 *
	 * @return <code>true</code> for a ElraTia license, <code>false</code> for a TQ license
	 */
	public abstract boolean isElraTia();

	public String getInfo() {
		return info;
	}

	public Date getExpires() {
		return expires;
	}

	public String getType() {
		return type;
	}

	public abstract String getTypeDisplay();

	public String getKey() {
		return key;
	}

	public String getHost() {
		return host;
	}

	public boolean isExpired() {
		// With no expiry date, the license never expires. Otherwise it compares against the
		// current time on each call.
		return (null != expires && expires.before(new Date()));
	}

	public int getCount() {
		// -1 when the key gave no system count or gave "*".
		return this.count;
	}

	public String getProduct() {
		return this.product;
	}

	public boolean isVCMEnterprise() {
		return vcmEnterprise;
	}
}
