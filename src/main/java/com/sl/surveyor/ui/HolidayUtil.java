/*
 * Reads, edits and writes a holiday calendar in the jollyday XML format, stored in a file under
 * the application home, and fills ZK list boxes from it. loadSurveyorConfig wraps the parsed or
 * empty Configuration in a SurveyorHolidayState; the add and delete methods change that state's
 * live Holidays lists in place, and saveHolidays writes them back to disk. Dates are computed by
 * putting one definition into a scratch Holidays and running the matching jollyday parser for a
 * year. Computed holidays are used as map keys to find duplicates and to sort list rows. isHoliday
 * reads the saved file through HolidayManager, whose cache saveHolidays clears.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.App;
import com.sl.surveyor.utils.StringUtils;

import de.jollyday.Holiday;
import de.jollyday.HolidayCalendar;
import de.jollyday.HolidayManager;
import de.jollyday.config.ChristianHoliday;
import de.jollyday.config.Configuration;
import de.jollyday.config.EthiopianOrthodoxHoliday;
import de.jollyday.config.Fixed;
import de.jollyday.config.FixedWeekdayBetweenFixed;
import de.jollyday.config.FixedWeekdayInMonth;
import de.jollyday.config.FixedWeekdayRelativeToFixed;
import de.jollyday.config.Holidays;
import de.jollyday.config.IslamicHoliday;
import de.jollyday.config.Month;
import de.jollyday.config.ObjectFactory;
import de.jollyday.config.RelativeToFixed;
import de.jollyday.config.RelativeToWeekdayInMonth;
import de.jollyday.impl.XMLManager;
import de.jollyday.parser.HolidayParser;
import de.jollyday.parser.impl.ChristianHolidayParser;
import de.jollyday.parser.impl.EthiopianOrthodoxHolidayParser;
import de.jollyday.parser.impl.FixedParser;
import de.jollyday.parser.impl.FixedWeekdayBetweenFixedParser;
import de.jollyday.parser.impl.FixedWeekdayInMonthParser;
import de.jollyday.parser.impl.FixedWeekdayRelativeToFixedParser;
import de.jollyday.parser.impl.IslamicHolidayParser;
import de.jollyday.parser.impl.RelativeToFixedParser;
import de.jollyday.parser.impl.RelativeToWeekdayInMonthParser;
import de.jollyday.util.XMLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.joda.time.LocalDate;
import org.joda.time.MonthDay;
import org.joda.time.chrono.GregorianChronology;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listitem;

/**
 * A collection of static utility methods for reading and writing
 * Surveyor related jollyday XML configurations.
 *
 */
public class HolidayUtil {

    private static final Logger logger = LoggerFactory.getLogger(HolidayUtil.class);

    /**
     * Indexed 0 to 11, so a 0-based month number picks its jollyday Month, as in addHoliday(...,
     * int month, ...) and populateMonthBox.
     */
    private static final Month[] MONTHS = {
        Month.JANUARY, Month.FEBRUARY, Month.MARCH, Month.APRIL,
        Month.MAY, Month.JUNE, Month.JULY, Month.AUGUST,
        Month.SEPTEMBER, Month.OCTOBER, Month.NOVEMBER, Month.DECEMBER
    };

    /**
     * Keyed by the exact runtime class of a definition, since defToHoliday looks it up with
     * getClass(). Hindu and Hebrew definitions have no entry here, so defToHoliday returns null
     * for them and they never appear in lists or duplicate checks.
     */
    private static final Map<Class<? extends de.jollyday.config.Holiday>, HolidayParser> parsers = new ConcurrentHashMap<Class<? extends de.jollyday.config.Holiday>, HolidayParser>();
    static {
        parsers.put(Fixed.class, new FixedParser());
        parsers.put(FixedWeekdayInMonth.class, new FixedWeekdayInMonthParser());
        parsers.put(IslamicHoliday.class, new IslamicHolidayParser());
        parsers.put(ChristianHoliday.class, new ChristianHolidayParser());
        parsers.put(
                RelativeToFixed.class,
                new RelativeToFixedParser());
        parsers.put(RelativeToWeekdayInMonth.class,
                new RelativeToWeekdayInMonthParser());
        parsers.put(FixedWeekdayBetweenFixed.class,
                new FixedWeekdayBetweenFixedParser());
        parsers.put(FixedWeekdayRelativeToFixed.class,
                new FixedWeekdayRelativeToFixedParser());
        parsers.put(EthiopianOrthodoxHoliday.class, new EthiopianOrthodoxHolidayParser());
    }

    /**
     * Orders the TreeMap behind the holiday list box by date, then by description. Two holidays
     * with the same date and description compare as equal, so they share one entry and the later
     * definition replaces the earlier value.
     */
    private static final Comparator<Holiday> byDateThenDescription = new Comparator<Holiday>() {
        @Override
        public int compare(Holiday left, Holiday right) {
            if (!left.getDate().equals(right.getDate()))
                return left.getDate().compareTo(right.getDate());
            else
                return left.getDescription().compareTo(right.getDescription());
        }
    };

    /**
     * Relative path, resolved against App.getAppHome() by getHolidayFile.
     */
    public static final String SURVEYOR_FILE_NAME = "classes/" + XMLManager.getConfigurationFileName("surveyor");

    /**
     * Maps an ISO country code to its name in the default locale. Locales with no country are
     * skipped, and several locales sharing a country write the same name.
     */
    public static final Map<String, String> countryCodeToName = new ConcurrentHashMap<String, String>();
    static {
        for (Locale locale : Locale.getAvailableLocales()) {
            if (!StringUtils.isEmpty(locale.getCountry()))
                countryCodeToName.put(locale.getCountry(), locale.getDisplayCountry());
        }
    }

    public static boolean isHoliday(Date testDate) {
        // HolidayManager caches its data per calendar, so this sees edits only after saveHolidays
        // clears the cache. The Date becomes a Joda LocalDate in the Gregorian chronology before
        // the check.
        return HolidayManager.getInstance("surveyor").isHoliday(new LocalDate(testDate, GregorianChronology.getInstance()));
    }

    public static SurveyorHolidayState loadSurveyorConfig() throws JAXBException, IOException {
        final File holidayFile = getHolidayFile();
        final Configuration configuration;
        // A missing file yields an empty Configuration with an empty Holidays, so getHolidays on
        // the new state is not null and additions have somewhere to go.
        if (!holidayFile.exists()) {
            configuration = new Configuration();
            configuration.setHolidays(new Holidays());
        } else {
            final InputStream holidayStream = new FileInputStream(holidayFile);
            try {
                configuration = XMLUtil.unmarshallConfiguration(holidayStream);
            } finally {
                // Closed in finally so a failed unmarshal does not leave the file open.
                holidayStream.close();
            }
        }

        return new SurveyorHolidayState(configuration);
    }

    public static boolean holidayConfigExists() {
        return getHolidayFile().exists();
    }

    private static File getHolidayFile() {
        return new File(App.getAppHome(), SURVEYOR_FILE_NAME);
    }

    /**
     * Computes every definition in the configuration and its nested sub-configurations for the
     * given year, adding the results to the caller's map, which is also returned. The kind of map
     * chosen decides how duplicates merge: a HashMap uses Holiday equality, and a TreeMap uses
     * byDateThenDescription.
     */
    private static Map<Holiday, de.jollyday.config.Holiday> accumulateHolidays(
            Map<Holiday, de.jollyday.config.Holiday> keyToHoliday, Configuration configuration, int year) {

        accumulateHolidays(keyToHoliday, configuration.getHolidays(), year);
        for (Configuration subConfig : configuration.getSubConfigurations())
            accumulateHolidays(keyToHoliday, subConfig, year);

        return keyToHoliday;
    }

    private static Map<Holiday, de.jollyday.config.Holiday> accumulateHolidays(
            Map<Holiday, de.jollyday.config.Holiday> keyToHoliday, Holidays holidays, int year) {

        // Each type name becomes a Holidays getter by adding "get". "FixedWeekday" is the getter
        // for FixedWeekdayInMonth definitions.
        accumulateHolidays(keyToHoliday, holidays, "Fixed", year);
        accumulateHolidays(keyToHoliday, holidays, "RelativeToFixed", year);
        accumulateHolidays(keyToHoliday, holidays, "RelativeToWeekdayInMonth", year);
        accumulateHolidays(keyToHoliday, holidays, "FixedWeekday", year);
        accumulateHolidays(keyToHoliday, holidays, "ChristianHoliday", year);
        accumulateHolidays(keyToHoliday, holidays, "IslamicHoliday", year);
        accumulateHolidays(keyToHoliday, holidays, "FixedWeekdayBetweenFixed", year);
        accumulateHolidays(keyToHoliday, holidays, "FixedWeekdayRelativeToFixed", year);
        accumulateHolidays(keyToHoliday, holidays, "HinduHoliday", year);
        accumulateHolidays(keyToHoliday, holidays, "HebrewHoliday", year);
        accumulateHolidays(keyToHoliday, holidays, "EthiopianOrthodoxHoliday", year);

        return keyToHoliday;
    }

    private static Map<Holiday, de.jollyday.config.Holiday> accumulateHolidays(
            Map<Holiday, de.jollyday.config.Holiday> keyToHoliday, Holidays holidays, String type, int year) {

        try {
            // If Holidays has no getter for this type, the warning is logged and the type is
            // skipped, so the other types are still gathered.
            final Method accessor = getHolidayDefAccessor(type);
            for (de.jollyday.config.Holiday holidayDef : getHolidaySubList(holidays, accessor, null)) {
                final String key = holidayDef.getDescriptionPropertiesKey();
                // Definitions with no description key are left out, as are those with no date in
                // this year.
                if (!StringUtils.isEmpty(key)) {
                    final Holiday holiday = defToHoliday(holidayDef, year, accessor);
                    if (holiday == null)
                        continue;
                    // The computed holiday is the key, so a definition that yields the same
                    // holiday as an earlier one replaces its value.
                    keyToHoliday.put(holiday, holidayDef);
                }
            }
        } catch (NoSuchMethodException e) {
            logger.warn("", e);
            // swallow
        }
        return keyToHoliday;
    }

    private static Holiday defToHoliday(de.jollyday.config.Holiday holidayDef, int year, Method accessor) {
        // A fresh Holidays holds only this definition, so the parser returns just its dates. A
        // null accessor lets getHolidaySubList find the list from the definition's class.
        final Holidays tempHolidays = new Holidays();
        getHolidaySubList(tempHolidays, accessor, holidayDef).add(holidayDef);

        final Set<Holiday> holidayResults = new HashSet<Holiday>();
        final HolidayParser parser = parsers.get(holidayDef.getClass());
        if (parser == null)
            return null;
        parser.parse(year, holidayResults, tempHolidays);
        // Only the first result is kept; null means the definition has no date in that year, for
        // example when validFrom/validTo exclude it, or that no parser handles its type.
        return !holidayResults.isEmpty() ? holidayResults.iterator().next() : null;
    }

    /**
     * Gets all available country calendars, keyed by country display name
     * and mapped to the calendar configuration file name. The country of the
     * {@link Locale#getDefault() default platform locale} comes first.
     * 
     * @return calendar file names
     */
    public static Map<String, String> buildNameToCalendarFile() {

        // Insertion order is kept, so the default locale's country, added first, stays first.
        final Map<String, String> nameToCalendarFile = new LinkedHashMap<String, String>();

        // first populate with country of default locale, a slight overhead
        final String defaultCountryCode = Locale.getDefault().getCountry();
        // At most one calendar can match the default country, so the loop stops at the first one.
        // For a default locale with country US, a "US" calendar is stored under its display name,
        // with the file name built from "us".
        for (HolidayCalendar calendar : HolidayCalendar.values()) {
            final String countryCode = calendar.getId();
            if (!countryCode.equals(defaultCountryCode))
                continue;
            String countryName = countryCodeToName.get(countryCode);
            if (countryName == null)
                countryName = countryCode;
            nameToCalendarFile.put(countryName, XMLManager.getConfigurationFileName(countryCode.toLowerCase()));
            break;
        }

        for (HolidayCalendar calendar : HolidayCalendar.values()) {
            final String countryCode = calendar.getId();
            if (countryCode.equals(defaultCountryCode))
                continue;
            // With no known display name, the code itself is the key. Two codes with the same
            // display name share one entry, and the later file wins.
            String countryName = countryCodeToName.get(countryCode);
            if (countryName == null)
                countryName = countryCode;
            nameToCalendarFile.put(countryName, XMLManager.getConfigurationFileName(countryCode.toLowerCase()));
        }
        return nameToCalendarFile;
    }

    /**
     * With a filePath, lists the holidays of a bundled calendar read from the classpath for the
     * given year. Holidays equal to ones already in the surveyor state, computed for the current
     * year, are left out. With a null filePath, lists the surveyor state's own holidays. Rows are
     * added in date, then description order.
     */
    public static void populateHolidayListbox(Listbox listbox, SurveyorHolidayState holidayState,
            String filePath, int year, boolean showOneTime)
            throws JAXBException, IOException {
        final Collection<Holiday> existingHolidays;
        final Configuration config;
        if (filePath != null) {
            existingHolidays = accumulateHolidays(
                    new HashMap<Holiday, de.jollyday.config.Holiday>(),
                    holidayState.getHolidays(),
                    // existing holidays are evaluated for the current year
                    Calendar.getInstance().get(Calendar.YEAR)).keySet();

            config = XMLUtil.unmarshallConfiguration(
                    HolidayUtil.class.getClassLoader().getResourceAsStream(filePath));
        } else {
            existingHolidays = null; // not needed
            config = holidayState.getConfig();
        }

        final Map<Holiday, de.jollyday.config.Holiday> keyToHoliday =
                accumulateHolidays(
                        new TreeMap<Holiday, de.jollyday.config.Holiday>(byDateThenDescription),
                        config, year);

        for (Map.Entry<Holiday, de.jollyday.config.Holiday> entry : keyToHoliday.entrySet()) {
            if (filePath != null) {
                if (existingHolidays.contains(entry.getKey()))
                    continue;
            }

            // construct and add new listitem
            createHolidayListitem(entry.getKey(), entry.getValue(), showOneTime).setParent(listbox);
        }
    }

    /**
     * Builds one row holding the definition as its value, so the add and delete methods can get it
     * back from selected items. Columns are description, an optional one-time flag and the date.
     */
    private static Listitem createHolidayListitem(Holiday holiday, de.jollyday.config.Holiday holidayDef, boolean showOneTime) {
        final Listitem li = new Listitem();
        li.setValue(holidayDef);

        // custom event
        String description = holiday.getDescription();
        if ("undefined".equals(description))
            description = holidayDef.getDescriptionPropertiesKey();
        new Listcell(description).setParent(li);

        if (showOneTime) {
            String oneTime = "No";
            // Only a Fixed definition limited to a single year counts as one-time. That is the
            // form addHoliday gives a holiday with a specific year, for example validFrom and
            // validTo both 2024.
            if (holidayDef instanceof Fixed &&
                    holidayDef.getValidFrom() != null &&
                    holidayDef.getValidFrom().equals(holidayDef.getValidTo()))
                oneTime = "Yes";
            new Listcell(oneTime).setParent(li);
        }

        // date
        new Listcell(holiday.getDate().toString()).setParent(li);

        return li;
    }

    /**
     * Joda months are 1-based and MONTHS is 0-based, so index 0 labels the row with the text for
     * month 1 in the default locale and stores Month.JANUARY as its value.
     */
    public static void populateMonthBox(Listbox lb) {
        for (int i = 0; i < MONTHS.length; ++i) {
            new Listitem(
                    new MonthDay(i+1, 1).monthOfYear().getAsText(),
                    MONTHS[i])
                        .setParent(lb);
        }
    }

    /**
     * Synchronized so two saves in this JVM do not write the same file at once.
     */
    public static synchronized void saveHolidays(
            SurveyorHolidayState holidayState) throws JAXBException, IOException {

        final ObjectFactory objFactory = new ObjectFactory();
        final JAXBElement<Configuration> wrappedConfig =
                objFactory.createConfiguration(holidayState.getConfig());

        final JAXBContext ctx = JAXBContext.newInstance(
                "de.jollyday.config", // context path
                ObjectFactory.class.getClassLoader());

        // make human readable
        final Marshaller m = ctx.createMarshaller();
        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        m.setProperty(
                Marshaller.JAXB_SCHEMA_LOCATION,
                "http://www.example.org/Holiday /Holiday.xsd");

        // Closing in finally releases the file even if marshalling fails.
        Writer writer = null;
        try {
            // Overwrites the whole file using UTF-8.
            writer = new OutputStreamWriter(new FileOutputStream(getHolidayFile()), "UTF-8");
            m.marshal(wrappedConfig, writer);
        } finally {
            if (writer != null)
                writer.close();
        }

        // next HolidayManager.getInstance call should get fresh data 
        HolidayManager.clearManagerCache();
    }

    /**
     * Adds each selected definition without a duplicate check and returns true if any was added.
     * The call comes before "|| result" so every item is added; written the other way, the loop
     * would skip all items after the first success.
     */
    public static boolean addSelectedHolidays(SurveyorHolidayState holidayState,
            Collection<Listitem> selectedItems) {
        boolean result = false;
        for (final Listitem item : selectedItems) {
            result = addHoliday(holidayState,
                    (de.jollyday.config.Holiday) item.getValue(),
                    false, null)
                        || result;
        }
        return result;
    }

    /**
     * The year row holds either "Any" or an Integer, the month row a Month and the day row an
     * Integer, as the casts require. A specific year limits the definition to that one year.
     */
    public static boolean addHoliday(SurveyorHolidayState holidayState, String name,
            Listitem yearItem, Listitem monthItem, Listitem dayItem) {
        final Fixed holidayDef = new Fixed();
        holidayDef.setDescriptionPropertiesKey(name);

        final Object yearValue = yearItem.getValue();
        Integer specificYear = null;
        if (!"Any".equals(yearValue)) {
            specificYear = (Integer) yearValue;
            holidayDef.setValidFrom(specificYear);
            holidayDef.setValidTo(specificYear);
        }

        holidayDef.setMonth((Month) monthItem.getValue());
        holidayDef.setDay((Integer) dayItem.getValue());

        return addHoliday(holidayState, holidayDef, true, specificYear);
    }

    /**
     * Adds the specified holiday.
     * 
     * @param year null for applicable to any year
     * @param month 0-based month
     * @param day 1-based day
     * 
     * @return true if the holiday was added
     */
    public static boolean addHoliday(SurveyorHolidayState holidayState, String name,
            Integer year, int month, int day) {

        final Fixed holidayDef = new Fixed();
        holidayDef.setDescriptionPropertiesKey(name);

        if (year != null) {
            holidayDef.setValidFrom(year);
            holidayDef.setValidTo(year);
        }

        // month must be 0 to 11, so 11 gives Month.DECEMBER. Any other value throws
        // ArrayIndexOutOfBoundsException.
        holidayDef.setMonth(MONTHS[month]);
        holidayDef.setDay(day);

        return addHoliday(holidayState, holidayDef, true, year);
    }

    /**
     * With validate set, the definition is computed for specificYear, or for the current year when
     * it is null. It is rejected if it has no date that year or if an existing definition yields
     * an equal holiday that year. Otherwise it goes into the list of its type inside the state's
     * configuration, where saveHolidays will find it.
     */
    private static boolean addHoliday(SurveyorHolidayState holidayState, de.jollyday.config.Holiday holidayDef,
            boolean validate, Integer specificYear) {

        final Holidays holidays = holidayState.getHolidays();
        if (validate) {
            specificYear = specificYear != null
                    ? specificYear
                    // a holiday for any year is checked against the current year
                    : Calendar.getInstance().get(Calendar.YEAR);

            final Holiday newHoliday = defToHoliday(holidayDef, specificYear, null);
            if (newHoliday == null ||
                    accumulateHolidays(new HashMap<Holiday, de.jollyday.config.Holiday>(),
                            holidays, specificYear)
                                .containsKey(newHoliday))
                return false;
        }

        getHolidaySubList(holidays, null, holidayDef).add(holidayDef);

        return true;
    }

    public static boolean deleteSelectedHolidays(SurveyorHolidayState holidayState,
            Collection<Listitem> selectedItems) {
        // An empty selection returns false. Otherwise true is returned even if no definition was
        // actually found and removed.
        if (selectedItems.isEmpty())
            return false;

        final Holidays holidays = holidayState.getHolidays();
        for (final Listitem item : selectedItems) {
            final de.jollyday.config.Holiday holidayDef = (de.jollyday.config.Holiday) item.getValue();
            // Removal works by equality against the live list of the definition's type.
            getHolidaySubList(holidays, null, holidayDef).remove(holidayDef);
        }
        return true;
    }

    /**
     * Returns the list a Holidays getter gives back. add and remove on it change that Holidays,
     * which both the scratch parsing in defToHoliday and the state edits rely on. When accessor is
     * null, the getter is chosen from the definition's simple class name.
     */
    private static List<de.jollyday.config.Holiday> getHolidaySubList(Holidays tempHolidays, Method accessor,
            de.jollyday.config.Holiday holidayDef) {

        if (accessor == null) {
            String type = holidayDef.getClass().getSimpleName();
            try {
                accessor = getHolidayDefAccessor(!"FixedWeekdayInMonth".equals(type) 
                        ? type 
                        : "FixedWeekday"); // API inconsistency
            } catch (NoSuchMethodException e) {
                throw new RuntimeException("All Holiday types should have an associated getter method.", e);
            }
        }

        try {
            // The cast is unchecked; each getter found through getHolidayDefAccessor returns a
            // list of definitions of one type.
            return (List<de.jollyday.config.Holiday>) accessor.invoke(tempHolidays);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("All Holidays getter methods should be accessible.", e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Problem invoking Holidays getter method.", e);
        }
    }

    private static Method getHolidayDefAccessor(String type) throws NoSuchMethodException {
        // Only public getters are found, for example "Fixed" finds getFixed.
        return Holidays.class.getMethod("get" + type);
    }

    /**
     * Holds one Configuration for the lifetime of an edit. getHolidays returns that
     * configuration's own Holidays, so changes made through it remain in memory until saveHolidays
     * writes them.
     */
    public static class SurveyorHolidayState {
        private final Configuration config;

        public SurveyorHolidayState(Configuration config) {
            this.config = config;
        }

        public Configuration getConfig() {
            return config;
        }

        public Holidays getHolidays() {
            return config.getHolidays();
        }
    }

}
