/*
 * Sends one of three schedule actions together with any number of values.
 */
package com.soldatra.clicksmartapp.callback;

public interface ScheduleListener {
    void dispatch(ScheduleAction target, Object...values);

    enum ScheduleAction{
        addCurrentDaySchedule,
        addNextDaySchedule,
        deleteTimeSchedule
    }
}
