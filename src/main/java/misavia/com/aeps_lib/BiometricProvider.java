/*
 * Describes one selectable biometric device option with an id, a display name, an optional value,
 * a selected flag and a numeric format. New instances start unselected with format 0. The value is
 * set only by the four-argument constructor and has no setter.
 */
package misavia.com.aeps_lib;

public class BiometricProvider {

    private String id;
    private String display_name;
    private String value;
    private Boolean selected = false;
    private int biometricFormat = 0;

    /**
     * This constructor leaves value null. getName and setName below work on display_name.
     */
    public BiometricProvider(String id, String display_name){
        this.id = id;
        this.display_name = display_name;
    }

    public BiometricProvider(String id, String display_name, String value, Boolean selected) {
        this.id = id;
        this.display_name = display_name;
        this.value = value;
        this.selected = selected;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return display_name;
    }

    public void setName(String display_name) {
        this.display_name = display_name;
    }

    public String getValue() {
        return value;
    }

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public int getBiometricFormat() {
        return this.biometricFormat;
    }

    public void setBiometricFormat(int biometricFormat) {
        this.biometricFormat = biometricFormat;
    }
}
