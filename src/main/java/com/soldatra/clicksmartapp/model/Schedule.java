/*
 * Models a weekly device schedule as numbered modes, each a value plus red, green, blue and white
 * channels, and seven DaySchedules, each a list of intervals measured in minutes of the day. A
 * schedule is either created with default modes for a device kind, or built from cloud JSON and
 * then filled by parseModes, parseSchedule and parseDevices. For cloud data of non-switch kinds
 * those parsers add one to every mode index, so both sources share one numbering. Day editing goes
 * through DaySchedule: updateInterval places or moves an interval, adjustNeighbours shrinks the
 * intervals it overlaps, and adjustIndex merges equal modes, drops empty intervals and recomputes
 * durations while keeping the caller's selected index in step. oldStart and oldEnd keep each
 * interval's position from the last normalize or adjustIndex, and adjustNeighbours compares
 * against them to tell which way a neighbour moved.
 */
package com.soldatra.clicksmartapp.model;

import com.soldatra.clicksmartapp.provider.DeviceContract;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Weekly time schedule (automat) of switch, dimming, RGB, white or shutter devices: modes, and per
 * day a list of intervals that cover minutes 0 to 1440.
 */
public class Schedule implements Serializable {
    /**
     * Monday first, so getDay(0) looks up "monday" and getDay(6) looks up "sunday".
     */
    static final String[] DAY_KEYS = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};

    public String name;
    public String scheduleId;
    public String sourceId;
    public String elanIp;
    public String elanMac;
    public boolean cloud;
    public Device2.DeviceKind type;
    public int position;
    public String scheduleJson;
    public Device2[] devices;
    public Device2[] originalDevices;
    public ScheduleMode[] modes;
    public DaySchedule[] days;

    public Schedule() {
        this(Device2.DeviceKind.switch_type);
    }

    /**
     * A new schedule: the default modes of the kind, and every day one interval in the first mode.
     */
    public Schedule(Device2.DeviceKind kind) {
        type = kind;
        // Switches and shutters get two modes; every other kind gets five.
        int count = kind == Device2.DeviceKind.switch_type || kind == Device2.DeviceKind.shutters_type ? 2 : 5;
        // Switch modes count from 0 (off), the others from 1.
        int first = kind == Device2.DeviceKind.switch_type ? 0 : 1;
        modes = new ScheduleMode[count];
        for (int i = 0; i < count; i++) {
            modes[i] = new ScheduleMode();
            modes[i].index = i + first;
            // Evenly spread values with integer division: for five modes i = 1..4 gives 255*1/4 =
            // 63, 127, 191 and 255, with mode 0 at 0; two modes give 0 and 1.
            modes[i].value = String.valueOf(i == 0 ? 0 : count == 2 ? 1 : 255 * i / (count - 1));
            modes[i].red = modes[i].green = modes[i].blue = modes[i].white = 255;
        }
        days = new DaySchedule[7];
        for (int i = 0; i < 7; i++) {
            days[i] = new DaySchedule(DAY_KEYS[i]);
            // The day constructor starts with mode 1, which is overwritten with the kind's first
            // index, 0 for switches.
            days[i].intervals.get(0).mode = first;
        }
    }

    /**
     * A cloud schedule as the cloud lists it (schedule_id, label, modes, schedule, schedule_type).
     */
    public Schedule(JSONObject o, String mac) throws JSONException {
        // schedule_id takes precedence over id; if neither key exists scheduleId is null. modes
        // and days are not set here, so they must be assigned before getDay or getPreset iterate
        // them.
        scheduleId = o.has("schedule_id") ? o.getString("schedule_id") : o.optString("id", null);
        name = o.optString("label");
        elanMac = mac;
        cloud = true;
        type = Device2.DeviceKind.fromTypeName(o.has("schedule_type") ? o.getString("schedule_type") : o.optString("type"));
    }

    /**
     * Matches by key rather than by array position, because parseSchedule stores days in JSON key
     * order; returns null if that day is absent.
     */
    public DaySchedule getDay(int day) {
        for (DaySchedule d : days) {
            if (DAY_KEYS[day].equals(d.dayKey)) return d;
        }
        return null;
    }

    /**
     * Looks up by mode index, not array slot: switch modes start at 0 and the others at 1, so
     * getPreset(0) finds nothing for a dimmer.
     */
    public ScheduleMode getPreset(int mode) {
        for (ScheduleMode m : modes) {
            if (m.index == mode) return m;
        }
        return null;
    }

    /**
     * {"<index>": value | {value|brightness, R|red, G|green, B|blue, white}}.
     */
    public static ScheduleMode[] parseModes(String data, Device2.DeviceKind kind, boolean cloud) throws JSONException {
        JSONObject json = new JSONObject(data);
        List<ScheduleMode> rtn = new ArrayList<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            ScheduleMode mode = new ScheduleMode();
            // Example: cloud key "0" of a dimming schedule becomes index 1, while a switch keeps
            // 0.
            mode.index = Integer.parseInt(key) + (cloud && kind != Device2.DeviceKind.switch_type ? 1 : 0);
            JSONObject o = json.optJSONObject(key);
            // A bare value such as "1" is stored as is and leaves every colour channel at 0.
            if (o == null) {
                mode.value = json.getString(key);
            } else {
                // brightness wins over value; if neither is present the value is the empty string.
                mode.value = o.has("brightness") ? o.getString("brightness") : o.optString("value");
                // Each channel accepts the short or the long key, and a missing channel reads as
                // 0.
                mode.red = o.optInt(o.has("R") ? "R" : "red");
                mode.green = o.optInt(o.has("G") ? "G" : "green");
                mode.blue = o.optInt(o.has("B") ? "B" : "blue");
                mode.white = o.optInt("white");
            }
            rtn.add(mode);
        }
        return rtn.toArray(new ScheduleMode[0]);
    }

    /**
     * {"<day>": [{duration, mode}, ...]}; cloud modes of non-switch kinds are 0-based.
     */
    public static DaySchedule[] parseSchedule(String data, Device2.DeviceKind kind, boolean cloud) throws JSONException {
        JSONObject json = new JSONObject(data);
        // Sized by the number of keys, so a partial object gives fewer than seven days, in JSON
        // key order.
        DaySchedule[] rtn = new DaySchedule[json.length()];
        int i = 0;
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONArray array = json.getJSONArray(key);
            DaySchedule day = new DaySchedule();
            day.dayKey = key;
            for (int j = 0; j < array.length(); j++) {
                ScheduleInterval interval = new ScheduleInterval();
                interval.duration = array.getJSONObject(j).getInt("duration");
                // Shifted the same way as parseModes, so interval modes keep matching mode
                // indices.
                interval.mode = array.getJSONObject(j).getInt("mode") + (cloud && kind != Device2.DeviceKind.switch_type ? 1 : 0);
                day.intervals.add(interval);
            }
            // Starts and ends are recomputed from the durations alone, so the intervals always sit
            // back to back from minute 0.
            day.normalize();
            rtn[i++] = day;
        }
        return rtn;
    }

    /**
     * A JSON array of device ids; ids with no stored device are left out.
     */
    public static Device2[] parseDevices(String data) throws JSONException {
        JSONArray ids = new JSONArray(data);
        List<Device2> rtn = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            // Ids with no stored device are skipped, so the result can be shorter than the JSON
            // array.
            Device2 d = DeviceContract.findByServerId(ids.getString(i));
            if (d != null) rtn.add(d);
        }
        return rtn.toArray(new Device2[0]);
    }

    public static List<Device2> parseDevices(Device2[] devices) {
        // Copied into an ArrayList because Arrays.asList is fixed-size and callers add to or
        // remove from the list.
        return new ArrayList<>(Arrays.asList(devices));
    }

    public static Device2[] toArray(List<Device2> devices) {
        return devices.toArray(new Device2[0]);
    }

    public static CharSequence describeDevices(List<Device2> devices) {
        StringBuilder sb = new StringBuilder();
        for (Device2 d : devices) {
            // The comma goes in front of every name but the first; an empty list gives an empty
            // text.
            sb.append(sb.length() > 0 ? ", " : "").append(d.name);
        }
        return sb;
    }

    public static class ScheduleMode implements Serializable {
        public int index;
        public String value;
        public int red, green, blue, white;
    }

    public static class ScheduleInterval implements Serializable {
        /** Minutes since midnight, 0 to 1440. */
        public int start, end, duration, mode;
        /**
         * Position snapshot taken by normalize and adjustIndex and compared by adjustNeighbours.
         */
        int oldStart, oldEnd;
    }

    /**
     * The editing steps follow HeatingSchedule.DaySchedule, on intervals instead of time slots.
     */
    public static class DaySchedule implements Serializable {
        public ArrayList<ScheduleInterval> intervals = new ArrayList<>();
        public String dayKey;

        public DaySchedule() {
        }

        DaySchedule(String dayKey) {
            this.dayKey = dayKey;
            ScheduleInterval all = new ScheduleInterval();
            // One whole-day interval, 0 to 1440.
            all.mode = 1;
            all.duration = 1440;
            intervals.add(all);
            normalize();
        }

        /** Lays the intervals back to back from minute 0 by their durations. */
        public void normalize() {
            int start = 0;
            for (ScheduleInterval s : intervals) {
                // Example: durations 360 and 1080 give 0–360 and 360–1440.
                s.oldStart = s.start = start;
                s.oldEnd = s.end = start + s.duration;
                start = s.end;
            }
        }

        public int adjustIndex(int index) {
            // The second merge is needed because removing an empty interval can leave two equal
            // modes side by side: A, empty B, A becomes A, A and then a single A.
            index = merge(index);
            index = removeEmpty(index);
            index = merge(index);
            // After the merges, durations are taken from end minus start and the snapshots reset,
            // so the next drag compares against this state.
            for (ScheduleInterval s : intervals) {
                s.oldStart = s.start;
                s.oldEnd = s.end;
                s.duration = s.end - s.start;
            }
            return index;
        }

        /** After a drag of the interval at from, the neighbours on that side give way. */
        public void adjustNeighbours(boolean upper, int from) {
            // prev is the dragged interval. With upper set the walk goes towards index 0,
            // otherwise towards the end, and findChanged skips zero-length intervals. Each
            // neighbour is clamped so it never crosses its own far edge and is left empty instead,
            // for removeEmpty to drop. An interval that has already shrunk to zero length passes
            // the push on only when its neighbour grew past its snapshot; otherwise it is skipped.
            ScheduleInterval prev = intervals.get(from);
            if (upper) {
                for (int i = from; i >= 1; i--) {
                    ScheduleInterval changed = intervals.get(i);
                    ScheduleInterval found = findChanged(i - 1, -1);
                    if (changed.end == changed.start) {
                        if (found.end > found.oldEnd) changed.end = prev.start;
                        else continue;
                    }
                    found.end = Math.max(changed.start, found.start);
                }
            } else {
                for (int i = from; i < intervals.size() - 1; i++) {
                    ScheduleInterval changed = intervals.get(i);
                    ScheduleInterval found = findChanged(i + 1, 1);
                    if (changed.end == changed.start) {
                        if (found.start < found.oldStart) changed.start = prev.end;
                        else continue;
                    }
                    found.start = Math.min(changed.end, found.end);
                }
            }
        }

        /** Puts the interval at index back to the off mode (0 for switches, else 1); returns -1 when nothing is left to select. */
        public int findIndex(Integer index, Device2.DeviceKind kind) {
            // The only interval of a day cannot be reset. adjustIndex(-1) never lowers -1, because
            // merge and removeEmpty only lower indices that are at least 1 or 0, so both branches
            // return -1.
            if (index == 0 && intervals.size() == 1) return -1;
            intervals.get(index).mode = kind == Device2.DeviceKind.switch_type ? 0 : 1;
            return adjustIndex(-1);
        }

        /** Sets the interval at index, or with index -1 inserts it where it falls. */
        public int updateInterval(ScheduleInterval interval, int index) {
            if (index == -1) {
                return insert(interval);
            }
            ScheduleInterval old = intervals.get(index);
            // When the start moves, the nearest non-empty interval before it takes the new start
            // as its end; at index 0 there is none, so a mode-1 filler from minute 0 is put in
            // front and index moves up by one.
            if (old.start != interval.start) {
                ScheduleInterval found = findChanged(index - 1, -1);
                if (found != null) found.end = interval.start;
                else {
                    intervals.add(0, filler(0, interval.start));
                    index++;
                }
            }
            // When the end moves, the next non-empty interval starts at the new end; past the last
            // interval a mode-1 filler runs up to 1440.
            if (old.end != interval.end) {
                ScheduleInterval found = findChanged(index + 1, 1);
                if (found != null) found.start = interval.end;
                else intervals.add(filler(interval.end, 1440));
            }
            old.start = interval.start;
            old.end = interval.end;
            old.mode = interval.mode;
            // Intervals lying strictly inside the new range are collapsed to zero length so that
            // removeEmpty deletes them.
            for (ScheduleInterval s : intervals)
                if (s.start > interval.start && s.end < interval.end) s.start = s.end;
            // This first pass merges and removes, then the neighbours on both sides give way, and
            // the last pass drops any interval they squeezed to nothing.
            index = adjustIndex(index);
            adjustNeighbours(true, index);
            adjustNeighbours(false, index);
            return adjustIndex(index);
        }

        private int insert(ScheduleInterval interval) {
            // Example: one interval 0–1440 in mode 1, inserting 480–600 in mode 2. The first
            // interval ends after 480, so foundIndex is 1, and since it also ends after 600 its
            // tail 600–1440 becomes back in mode 1 and it is cut to 0–480. The result is 0–480,
            // 480–600 and 600–1440.
            int i = 0;
            int foundIndex = intervals.size();
            int backAt = 0;
            ScheduleInterval back = null;
            for (ScheduleInterval s : intervals) {
                if (s.end > interval.start) {
                    if (foundIndex == intervals.size()) foundIndex = i + 1;
                    if (s.end > interval.end) {
                        backAt = i + 2;
                        back = filler(interval.end, s.end);
                        back.mode = s.mode;
                        s.end = interval.start;
                        break;
                    }
                    s.end = interval.start;
                    // Intervals that start after the new one are collapsed to zero length at the
                    // cut point, for removeEmpty to drop.
                    if (s.start > interval.start) s.start = s.end;
                }
                i++;
            }
            // If no interval ends after the new start, foundIndex stays at size and the interval
            // is appended.
            intervals.add(Math.min(foundIndex, intervals.size()), interval);
            if (back != null) intervals.add(backAt, back);
            // Always returns -1, for the reason given at findIndex.
            return adjustIndex(-1);
        }

        private ScheduleInterval filler(int start, int end) {
            ScheduleInterval s = new ScheduleInterval();
            // Fillers always get mode 1, whatever the device kind.
            s.mode = 1;
            s.start = start;
            s.end = end;
            s.duration = end - start;
            return s;
        }

        private ScheduleInterval findChanged(int from, int step) {
            ScheduleInterval found = null;
            // Returns the first non-empty interval in that direction, the last one checked if all
            // are empty, and null only when from is outside the list.
            for (int i = from; i >= 0 && i < intervals.size(); i += step) {
                found = intervals.get(i);
                if (found.start != found.end) break;
            }
            return found;
        }

        private int removeEmpty(int index) {
            // Walks backwards so a removal does not shift the entries still to be visited;
            // removing the selected entry or an earlier one moves the selection down by one.
            for (int i = intervals.size() - 1; i >= 0; i--) {
                if (intervals.get(i).start >= intervals.get(i).end) {
                    intervals.remove(i);
                    if (index >= i) index--;
                }
            }
            return index;
        }

        private int merge(int index) {
            // Keeps the earlier interval and stretches its end; walking backwards collapses runs
            // such as A, A, A into one interval.
            for (int i = intervals.size() - 1; i >= 1; i--) {
                ScheduleInterval a = intervals.get(i);
                ScheduleInterval b = intervals.get(i - 1);
                if (a.mode == b.mode) {
                    b.end = a.end;
                    intervals.remove(i);
                    if (index >= i) index--;
                }
            }
            return index;
        }
    }
}
