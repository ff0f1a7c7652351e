/*
 * Holds one lazily created, shared object with a list of selected team members, a list of earlier
 * members and a group type string. The getters return the field lists themselves, so callers
 * change them in place.
 */
package com.fenvitro.beework.wsd;

import java.util.ArrayList;
import java.util.List;

public class PersonSelection {
    public static PersonSelection instance;

    private List<TeamPerson> selectPersons = new ArrayList<>();
    private List<TeamPerson> oldPersons = new ArrayList<>();
    private String groupType;

    /**
     * The first call creates the object. Every later call returns that same object until the
     * static field is reassigned.
     */
    public static PersonSelection getInstance(){
        if (instance == null){
            instance = new PersonSelection();
        }
        return instance;
    }

    public List<TeamPerson> getSelectPersons() {
        return selectPersons;
    }

    public List<TeamPerson> getOldPersons() {
        return oldPersons;
    }

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }
}
