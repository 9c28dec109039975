/*
 * Holds two mutable settings, a first-run flag and a restore link, with plain getters and setters
 * and no validation.
 */
package io.github.mivivia.iptvboss.utils.docker;

public class DockerConfig {

    private boolean firstRun;
    private String restoreLink;

    public String getRestoreLink() {
        return restoreLink;
    }

    public void setRestoreLink(String restoreLink) {
        this.restoreLink = restoreLink;
    }

    public boolean isFirstRun() {
        return firstRun;
    }

    public void setFirstRun(boolean firstRun) {
        this.firstRun = firstRun;
    }
}
