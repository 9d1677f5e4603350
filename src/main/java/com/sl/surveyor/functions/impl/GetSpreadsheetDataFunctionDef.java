/*
 * Defines the spreadsheet function: it declares its properties and creates
 * GetSpreadsheetDataFunction instances. It also owns a cache of loaded books keyed by file, shared
 * through getFileToBook. The cache is bounded at ten entries, and a scheduled task removes entries
 * whose timestamp has aged past the expiry limit.
 */
package com.sl.surveyor.functions.impl;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.sl.surveyor.App;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.IntervalPropertyDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.SingleOptionPropertyDef;
import com.sl.util.Pair;

import io.keikai.api.model.Book;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetSpreadsheetDataFunctionDef extends SimpleFunctionDef
{
    private static final Logger logger = LoggerFactory.getLogger(GetSpreadsheetDataFunctionDef.class);

    private static final int MAX_CACHED_BOOKS = 10;

    private static final int EXPIRY_CHECK_PERIOD_MINS = 5;

    private static final int EXPIRY_AGE_MINS = 5;

    /**
     * The AtomicLong in each pair is a millisecond timestamp that the expiry task compares with
     * the current time.
     */
    private final ConcurrentMap<File, Pair<Book, AtomicLong>> fileToBook;


    public GetSpreadsheetDataFunctionDef()
    {
        this("SpreadsheetFunction");
    }

    public GetSpreadsheetDataFunctionDef(String name)
    {
        super(name);
        this.name = name;
        getProperties().add(new PropertyDef("spreadsheet", PropertyDef.SPREADSHEET, true, true));
        getProperties().add(new SingleOptionPropertyDef("sheet-type", false, true,
                                                        GetSpreadsheetDataFunction.allSheetTypes.get(0),
                                                        new HashSet<String>(GetSpreadsheetDataFunction.allSheetTypes)));
        getProperties().add(new SingleOptionPropertyDef("result-type", false, false,
                                                        GetSpreadsheetDataFunction.allResultTypes.get(0),
                                                        new HashSet<String>(GetSpreadsheetDataFunction.allResultTypes)));
        getProperties().add(new PropertyDef("object-type", PropertyDef.TOP_LEVEL_TYPE, false, true));
        getProperties().add(new IntervalPropertyDef("interval", true, true,
                                                    App.getIntervals().getAllDataInterval()));

        // ConcurrentLinkedHashMap with its default weight of one per entry keeps at most
        // MAX_CACHED_BOOKS entries and evicts the least recently used one when full.
        fileToBook = new ConcurrentLinkedHashMap.Builder<File, Pair<Book, AtomicLong>>().
            maximumWeightedCapacity(MAX_CACHED_BOOKS).build();
        // Each constructor call schedules its own expiry task, first run after
        // EXPIRY_CHECK_PERIOD_MINS and then at that period.
        App.getSchedulingService().scheduleAtFixedRate(new Runnable()
        {
            @Override
            public void run()
            {
                logger.trace("Checking for expired spreadsheets.");
                for (final Iterator<Map.Entry<File, Pair<Book, AtomicLong>>> cacheIter = fileToBook.entrySet().iterator();
                     cacheIter.hasNext();)
                {
                    Map.Entry<File, Pair<Book, AtomicLong>> entry = cacheIter.next();
                    AtomicLong updated = entry.getValue().getSecond();

                    // Age must exceed five minutes, and the check runs every five minutes. A book
                    // stamped just after one check is still kept at the next, so it can stay
                    // cached for almost ten minutes.
                    if (System.currentTimeMillis() - updated.get() > TimeUnit.MINUTES.toMillis(EXPIRY_AGE_MINS))
                    {
                        // Removing through the iterator removes the entry from the concurrent map
                        // while iteration continues.
                        cacheIter.remove();
                        logger.debug("Removing file from spreadsheet cache: " + entry.getKey().getName());
                    }
                }
            }
        }, EXPIRY_CHECK_PERIOD_MINS, EXPIRY_CHECK_PERIOD_MINS, TimeUnit.MINUTES);
    }


    @Override
    public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
    {
        return new GetSpreadsheetDataFunction(inputs, props, this);
    }

    public ConcurrentMap<File, Pair<Book, AtomicLong>> getFileToBook()
    {
        return fileToBook;
    }
}
