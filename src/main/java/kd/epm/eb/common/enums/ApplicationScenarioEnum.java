/*
 * Application scenarios with their text numbers; the only one here is YEARBUDGET, numbered
 * YearBudget.
 */
package kd.epm.eb.common.enums;

/**
 * 应用场景，编码为场景的 number
 */
public enum ApplicationScenarioEnum {

    YEARBUDGET("YearBudget");

    private final String number;

    ApplicationScenarioEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
