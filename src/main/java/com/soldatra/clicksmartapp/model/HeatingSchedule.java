/*
 * Models a weekly heating plan as numbered temperature ranges plus one schedule per day. Each day
 * is an ordered list of time slots laid end to end from minute 0, within the 1440 minutes of a
 * day. A slot stores a duration, from which normalize derives its start and end minutes, plus a
 * copy of those bounds taken at the last commit. Edits go through DaySchedule.setSlot, which
 * either splits a new slot into place or moves an existing one's bounds. propagateChange then
 * pulls neighbours to the new edges, and compactAt merges equal modes, drops empty slots and
 * commits.
 */
package com.soldatra.clicksmartapp.model;

import com.soldatra.clicksmartapp.common.DeviceLimits;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeatingSchedule implements Serializable {
    public TemperatureRange[] temperatureRanges;
    public DaySchedule[] daySchedules;
    public double lastUpdated;
    public String startDate;
    public String endDate;
    public String label;
    public String name;
    /**
     * The default plan has four ranges with ids 1 to 4, and seven days that each hold a single
     * mode-1 slot. normalize gives that slot start 0 and end 1440.
     */
    public HeatingSchedule()
    {
        temperatureRanges = new TemperatureRange[4];
        temperatureRanges[0] = new TemperatureRange(1,15,26);
        temperatureRanges[1] = new TemperatureRange(2,20,24);
        temperatureRanges[2] = new TemperatureRange(3,24,22);
        temperatureRanges[3] = new TemperatureRange(4,28,20);

        daySchedules = new DaySchedule[7];
        daySchedules[0] = new DaySchedule("monday");
        daySchedules[1] = new DaySchedule("tuesday");
        daySchedules[2] = new DaySchedule("wednesday");
        daySchedules[3] = new DaySchedule("thursday");
        daySchedules[4] = new DaySchedule("friday");
        daySchedules[5] = new DaySchedule("saturday");
        daySchedules[6] = new DaySchedule("sunday");
        for (DaySchedule s : daySchedules) { s.normalize(); }
        lastUpdated = DeviceLimits.getHysteresisMin();
    }

    // day: 0 = monday ... 6 = sunday, anything else falls back to monday
    public DaySchedule getDaySchedule(int day)
    {
        if (daySchedules == null) return null;
        String name;
        switch (day)
        {
            case 1: name = "tuesday"; break;
            case 2: name = "wednesday"; break;
            case 3: name = "thursday"; break;
            case 4: name = "friday"; break;
            case 5: name = "saturday"; break;
            case 6: name = "sunday"; break;
            default: name = "monday"; break;
        }
        // Looks up by dayName rather than array position, so parsed schedules in any key order
        // still resolve; returns null if no day carries the name.
        for (DaySchedule s : daySchedules)
        {
            if (s.dayName.equals(name)) return s;
        }
        return null;
    }
    /**
     * index is matched against the range id, not the array position; returns null when no range
     * has that id.
     */
    public TemperatureRange getTemperatureRange(int index)
    {
        if (temperatureRanges == null) return null;
        for (TemperatureRange range : temperatureRanges)
        {
            if (range.id == index) return range;
        }
        return null;
    }
    /**
     * Ordered by id only, which lets Arrays.sort in parseTemperatureRanges put ranges in ascending
     * id order.
     */
    public static class TemperatureRange implements Serializable,Comparable {
        public double maxTemperature;
        public double minTemperature;
        public int id;
        public TemperatureRange(){}
        public TemperatureRange(int id,double min,double max)
        {
            this.id = id;
            this.minTemperature = min;
            this.maxTemperature = max;
        }
        /**
         * The difference of ids is negative, zero or positive as this id is below, equal to or
         * above the other.
         */
        public int compareId(TemperatureRange obj)
        {
            return this.id - obj.id;
        }

        @Override
        public int compareTo(Object o) {
            return compareId((TemperatureRange)o);
        }
    }
    public static class DaySchedule implements Serializable{
        public ArrayList<TimeSlot> slots;
        public String dayName;
        public DaySchedule() {}
        /**
         * Starts the day as one mode-1 slot of 1440 minutes; its start and end stay 0 until
         * normalize runs.
         */
        public DaySchedule(String dayName)
        {
            this.dayName = dayName;
            slots = new ArrayList<>();
            slots.add(new TimeSlot(1,1440));
        }
        /**
         * Lays slots end to end from minute 0 using each duration and snapshots the result as the
         * committed bounds. For example, durations 360 and 1080 give 0-360 and 360-1440.
         */
        public void normalize()
        {
            int start = 0;
            for (TimeSlot s : slots)
            {
                s.oldStartMinute = s.startMinute = start;
                s.oldEndMinute = s.endMinute = start + s.duration;
                start = s.endMinute;
            }
        }
        // merges neighbours of equal mode, drops empty slots, merges again and stores the bounds
        public int compactAt(int index)
        {
            // Each step lowers index for every slot removed at or before it, so index keeps
            // pointing at the caller's slot. Passing -1 returns -1, because every removal position
            // is at least 0.
            index = mergeAdjacentSlots(index);
            index = removeEmptySlots(index);
            index = mergeAdjacentSlots(index);
            // Committing makes the current bounds the baseline that propagateChange compares
            // against during the next edit.
            commitSlots();
            return index;
        }
        // moves the neighbouring non-empty slots to meet the slot at from:
        // earlier slots when forward is true, later slots otherwise
        public void propagateChange(boolean forward,int from)
        {
            // prev is the edited slot. An empty slot in the chain is stretched to prev's edge only
            // when the neighbour found beyond it has moved past its committed bound; otherwise it
            // is skipped.
            TimeSlot prev = slots.get(from);
            if (forward)
            {
                for (int i = from; i >= 1; i--) {
                    TimeSlot changed = slots.get(i);
                    TimeSlot found = findPreviousChanged(i - 1);
                    if (changed.endMinute == changed.startMinute) {
                        if (found.endMinute > found.oldEndMinute) changed.endMinute = prev.startMinute;
                        else continue;
                    }
                    // The earlier neighbour is made to end where this slot starts, and it is
                    // clamped so it never ends before it starts.
                    found.endMinute = changed.startMinute;
                    if (found.endMinute < found.startMinute) {
                        found.endMinute = found.startMinute;
                    }
                }
            }
            else
            {
                int len = slots.size();
                for (int i = from; i < len-1; i++)
                {
                    TimeSlot changed = slots.get(i);
                    TimeSlot found = findNextChanged(i+1);
                    if (changed.endMinute == changed.startMinute) {
                        if (found.startMinute < found.oldStartMinute) changed.startMinute = prev.endMinute;
                        else continue;
                    }
                    // The later neighbour is made to start where this slot ends, and it is clamped
                    // so it never starts after it ends.
                    found.startMinute = changed.endMinute;
                    if (found.startMinute > found.endMinute)
                    {
                        found.startMinute = found.endMinute;
                    }
                }
            }
        }
        /**
         * Call after each finished edit; otherwise the old bounds describe an earlier state and
         * propagateChange compares against that state.
         */
        public void commitSlots()
        {
            for (TimeSlot slot : slots)
            {
                slot.oldStartMinute = slot.startMinute;
                slot.oldEndMinute = slot.endMinute;
            }
        }
        /**
         * Returns the first non-empty slot at or after from. If all of them are empty it returns
         * the last slot, and it returns null only when from is past the end.
         */
        private TimeSlot findNextChanged(int from)
        {
            TimeSlot found = null;
            for (int i = from, len = slots.size(); i < len; i++)
            {
                found = slots.get(i);
                if (found.startMinute != found.endMinute) break;
            }
            return found;
        }
        /**
         * Scans backward: returns the first non-empty slot at or before from, falls back to slot
         * 0, and returns null only when from is below 0.
         */
        private TimeSlot findPreviousChanged(int from)
        {
            TimeSlot found = null;
            for (int i = from; i >= 0; i--)
            {
                found = slots.get(i);
                if (found.startMinute != found.endMinute) break;
            }
            return found;
        }
        /**
         * Walks backward so that removals do not shift slots still to be visited. A slot whose
         * start is at or past its end is dropped.
         */
        private int removeEmptySlots(int index)
        {
            for (int i = slots.size()-1; i >= 0; i--)
            {
                TimeSlot s = slots.get(i);
                if (s.startMinute >= s.endMinute) {
                    slots.remove(i);
                    if (index >= i) index--;
                }
            }
            return index;
        }

        /**
         * Folds each slot into the one before it when their modes match. For example, [0-300 m1,
         * 300-600 m1, 600-1440 m2] with index 2 becomes [0-600 m1, 600-1440 m2] with index 1. Only
         * the bounds are updated, not duration.
         */
        private int mergeAdjacentSlots(int index)
        {
            for (int i = slots.size()-1; i >= 1; i--)
            {
                TimeSlot a = slots.get(i);
                TimeSlot b = slots.get(i-1);
                if (a.mode == b.mode)
                {
                    b.endMinute = a.endMinute;
                    slots.remove(a);
                    if (index >= i) index--;
                }
            }
            return index;
        }
        /**
         * Sets the slot to mode 1 so that compacting merges it with mode-1 neighbours; a lone slot
         * is left unchanged. Always returns -1, either directly or via compactAt(-1).
         */
        public int applyMode(Integer slotIndex)
        {
            if (slotIndex == 0 && slots.size() == 1) return -1;
            slots.get(slotIndex).mode = 1;
            return compactAt(-1);
        }
        /**
         * index -1 inserts a new slot. Any other index names the existing slot that takes the new
         * bounds and mode. Returns the edited slot's resulting index, or -1 for an insert.
         */
        public int setSlot(TimeSlot slot,int index)
        {
            if (index == -1) {
                return splitAndInsert(slot);
            }
            else {
                return applySlot(slot,index);
            }
        }
        /**
         * Example: with [0-360 m1, 360-1080 m2, 1080-1440 m1] and slot 300-1080 m2 at index 1, the
         * previous slot is cut to end at 300 and the middle one becomes 300-1080. Compacting and
         * propagating leave [0-300, 300-1080, 1080-1440].
         */
        private int applySlot(TimeSlot slot,int index)
        {
            TimeSlot old = slots.get(index);
            if (old.startMinute != slot.startMinute) {
                // At index 0 there is no previous slot. A new mode-1 slot then fills from minute 0
                // to the new start, and index moves up by one so it still points at the edited
                // slot.
                TimeSlot found = findPreviousChanged(index-1);
                if (found != null) found.endMinute = slot.startMinute;
                else
                {
                    found = new TimeSlot();
                    found.mode = 1;
                    found.startMinute = 0;
                    found.endMinute = slot.startMinute;
                    slots.add(0,found);
                    index++;
                }
            }
            if (old.endMinute != slot.endMinute) {
                // With no slot after this one, a mode-1 slot is appended to fill up to minute
                // 1440.
                TimeSlot found = findNextChanged(index+1);
                if (found != null) found.startMinute = slot.endMinute;
                else
                {
                    found = new TimeSlot();
                    found.mode = 1;
                    found.startMinute = slot.endMinute;
                    found.endMinute = 1440;
                    slots.add(slots.size(),found);
                }
            }
            old.startMinute = slot.startMinute;
            old.endMinute = slot.endMinute;
            old.mode = slot.mode;
            // Slots lying strictly inside the new bounds are collapsed to zero length so that
            // compactAt removes them.
            for (TimeSlot s : slots)
                if (s.startMinute > slot.startMinute && s.endMinute < slot.endMinute) s.startMinute = s.endMinute;

            index = compactAt(index);
            // Propagation runs after the first compact so it sees neighbours without empty slots;
            // the second compact drops anything the propagation shrank to zero.
            propagateChange(true,index);
            propagateChange(false,index);
            return compactAt(index);
        }
        // inserts slot by its time, splitting the slot it falls into
        private int splitAndInsert(TimeSlot slot)
        {
            int i = 0;
            int foundIndex = Integer.MAX_VALUE;
            int backAt = 0;
            TimeSlot back = null;
            // Each slot ending after the new start is cut back to that start, and collapsed if it
            // began later; foundIndex follows the last such slot. When a slot reaches past the new
            // end, it is split instead: its tail becomes back, with the same mode. Some slot must
            // end after slot.startMinute, because otherwise foundIndex stays Integer.MAX_VALUE for
            // the add below.
            for (TimeSlot s : slots)
            {
                if (s.endMinute > slot.startMinute)
                {
                    foundIndex = i+1;
                    if (s.endMinute > slot.endMinute) {
                        backAt = i+2;
                        back = new TimeSlot();
                        back.startMinute = slot.endMinute;
                        back.endMinute = s.endMinute;
                        back.mode = s.mode;
                        if (back.duration == 0) back.duration = back.endMinute - back.startMinute;
                        s.endMinute = slot.startMinute;
                        if (s.duration != s.endMinute - s.startMinute) {
                            s.duration = s.endMinute - s.startMinute;
                        }
                        break;
                    }
                    s.endMinute = slot.startMinute;
                    if (s.startMinute > slot.startMinute) {
                        s.startMinute = s.endMinute;
                    }
                }
                i++;
            }
            // Example: [0-1440 m1] with slot 480-1020 m2 becomes [0-480 m1, 480-1020 m2, 1020-1440
            // m1], and compactAt(-1) returns -1.
            slots.add(foundIndex, slot);
            if (back != null) slots.add(backAt, back);
            return compactAt(-1);
        }
    }
    /**
     * startMinute and endMinute count minutes from midnight, and duration feeds normalize. The old
     * pair holds the bounds from the last commit. Filler slots created by edits use mode 1.
     */
    public static class TimeSlot implements Serializable {
        public int startMinute,endMinute,duration,mode;
        public int oldStartMinute,oldEndMinute;
        public TimeSlot(){}
        /**
         * Bounds stay 0 until the owning day is normalized.
         */
        public TimeSlot(int type,int duration)
        {
            mode = type;
            this.duration = duration;
        }
    }
    /**
     * Expects an object keyed by numeric id strings, each value holding "min" and "max". For
     * example, {"2":{"min":20,"max":24},"1":{"min":15,"max":26}} yields ranges with ids 1 then 2.
     * A non-numeric key throws NumberFormatException.
     */
    public static TemperatureRange[] parseTemperatureRanges(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        Iterator<String> keys = json.keys();
        TemperatureRange[] ranges = new TemperatureRange[json.length()];
        int i = 0;

        while(keys.hasNext()) {
            String key = keys.next();
            JSONObject object = json.getJSONObject(key);
            TemperatureRange range = new TemperatureRange();
            range.maxTemperature = object.getDouble("max");
            range.minTemperature = object.getDouble("min");
            range.id = Integer.valueOf(key);
            ranges[i++] = range;

        }

        Arrays.sort(ranges);
        return ranges;
    }
    /**
     * Expects an object keyed by day name, each value an array of objects with "duration" and
     * "mode". normalize lays the slots end to end in array order. The order of days follows
     * json.keys(), and getDaySchedule does not depend on it.
     */
    public static DaySchedule[] parseDaySchedules(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        Iterator<String> keys = json.keys();
        DaySchedule[] ranges = new DaySchedule[json.length()];
        int i = 0;
        while(keys.hasNext()){
            String key = keys.next();
            JSONArray array = json.getJSONArray(key);
            DaySchedule sched = new DaySchedule();
            sched.dayName = key;
            sched.slots = new ArrayList<>();
            for (int j = 0; j < array.length(); j++)
            {
                JSONObject obj = array.getJSONObject(j);
                TimeSlot slot = new TimeSlot();
                slot.duration = obj.getInt("duration");
                slot.mode = obj.getInt("mode");
                sched.slots.add(slot);
            }
            sched.normalize();
            ranges[i++] = sched;

        }

        return ranges;
    }
}
