/*
 * Declares the targets an action can address, with one call that sends a single value to a target
 * and another that sends several values to it.
 */
package com.soldatra.clicksmartapp.callback;

public interface ActionDispatcher{
    enum ActionField{
        actor,
        deviceType,
        floorplans,
        cameraType,
        rooms,
        roomType,
        sceneActions,
        addCurrentDaySchedule,
        addNextDaySchedule,
        deleteTimeSchedule,
        elanList,
        contactType,
        days,
        fromTime,
        toTime,
        findRooms,
        led,
        iconType,
        cloudAccount,
        cloudDevice,
        iconSceneType,
        fileType,
        existingInstallation
    }


    void dispatch(ActionField target, Object value);

    void dispatchAll(ActionField target, Object...values);

}
