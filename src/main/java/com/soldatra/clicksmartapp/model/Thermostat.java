/*
 * Plain holder for one thermostat's identity, firmware, mode and settings; it starts in heating
 * mode, disabled, with step 5. ThermostatMode maps stored mode strings to constants.
 */
package com.soldatra.clicksmartapp.model;

public class Thermostat {
    public String id;
    public String name;
    public String serialNumber;
    public String firmware;
    public ThermostatMode mode = ThermostatMode.heating;
    public boolean isEnabled = false;
    public String description;
    public int step = 5;
    public String availableModes[];
    public long updatedAt;

    /**
     * Each constant's label is the stored string it is matched to; a null input to fromLabel
     * matches none of them and gives notDefined.
     */
    public enum ThermostatMode {
        heating("heating"),
        cooling("cooling"),
        heatcool("heatcool"),
        notDefined("");

        private String label;

        ThermostatMode(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        public ThermostatMode withLabel(String label) {
            this.label = label;
            return this;
        }

        /**
         * Exact, case-sensitive match on label. When nothing matches, notDefined is returned.
         */
        public static ThermostatMode fromLabel(String label) {
            for (ThermostatMode e : ThermostatMode.values()) {
                if (e.label.equals(label)) {
                    return e;
                }
            }
            return notDefined;
        }
    }
}
