package com.sl.surveyor;

import com.sl.util.Utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class VersionStringComparator implements Comparator<String>
{
    /**
     * Performs a dotted string-wise comparison of two version strings.
     * NOTE: A returned value of (-1 or 1) does not mean it is just that many greater; only that
     * the comparison <i>f(x,y)</i> is less than (-1) or greater than (1) zero (0).
     *
     * @return A negative integer, zero, or a positive integer as v1 is less than, equal to, or
     * greater than v2 (respectively).
     */
    @Override
    public int compare(final String v1, final String v2)
    {
        // Equal strings, including two nulls, compare equal before parsing. Otherwise null sorts
        // first.
        if (Utils.equals(v1, v2))
        {
            return 0;
        }
        else if (v1 == null)
        {
            return -1;
        }
        else if (v2 == null)
        {
            return 1;
        }


        // Each version must be all numeric parts, or parsing throws NumberFormatException.
        final List<Integer> v1parts = CurrentVersion.getVersionParts(v1);
        final List<Integer> v2parts = CurrentVersion.getVersionParts(v2);

        final int sizeDiff = v1parts.size() - v2parts.size();

        // Fill the smaller version with the lowest possible integer value to compare against
        if (sizeDiff > 0)
        {
            // Padding with MIN_VALUE makes a shorter version sort first when the shared prefix is
            // equal. For example, "11.3" is less than "11.3.0" because MIN_VALUE < 0.
            v2parts.addAll(Collections.nCopies(sizeDiff, Integer.MIN_VALUE));
        }
        else if (sizeDiff < 0)
        {
            v1parts.addAll(Collections.nCopies(-sizeDiff, Integer.MIN_VALUE));
        }

        final Iterator<Integer> v1Iter = v1parts.iterator();
        final Iterator<Integer> v2Iter = v2parts.iterator();

        while (v1Iter.hasNext())
        {
            final int compareVal = v1Iter.next().compareTo(v2Iter.next());
            if (compareVal != 0)
            {
                return compareVal;
            }
        }

        return 0;
    }
}
