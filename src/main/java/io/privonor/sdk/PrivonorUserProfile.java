/*
 * Demographics a host knows about its user (gender, day of birth); sent with init and
 * sendUserProfile, and compared with what the backend echoed ("bb"/"bc") to decide on a re-init.
 */
package io.privonor.sdk;

import java.util.Date;

public final class PrivonorUserProfile {

    private final String gender;
    private final Date dayOfBirth;

    public PrivonorUserProfile(String gender, Date dayOfBirth) {
        this.gender = gender;
        this.dayOfBirth = dayOfBirth;
    }

    public String getGender() {
        return gender;
    }

    public Date getDayOfBirth() {
        return dayOfBirth;
    }
}
