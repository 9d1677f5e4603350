/*
 * Evaluation failure carrying the interval and metric that were searched without finding data.
 * Depending on the constructor, it also carries either a single object or a collection of objects,
 * and the setters let a handler fill in context afterwards.
 */
package com.sl.surveyor.functions;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;

import java.util.Collection;

public class NoDataException extends EvaluationException {
    private static final long serialVersionUID = 3526389809563013585L;
    AnObject object;
    Metric metric;
    Interval interval;
    Collection<AnObject> objects;

    /**
     * Single-object form; the objects field stays null.
     */
    public NoDataException(Function function, String error, Interval interval, Metric metric, AnObject obj) {
        super(function, error);

        this.interval = interval;
        this.metric = metric;
        this.object = obj;
    }

    /**
     * Collection form; the object field stays null, and the collection reference is stored as
     * passed, without a copy.
     */
    public NoDataException(Function function, String error, Interval interval, Metric metric,
            Collection<AnObject> objects) {
        super(function, error);

        this.interval = interval;
        this.metric = metric;
        this.objects = objects;
    }

    public Interval getInterval() {
        return interval;
    }

    public void setInterval(Interval interval) {
        this.interval = interval;
    }


    public Metric getMetric() {
        return metric;
    }

    public void setMetrc(Metric metric) {
        this.metric = metric;
    }

    public void setObject(AnObject object) {
        this.object = object;
    }

}
