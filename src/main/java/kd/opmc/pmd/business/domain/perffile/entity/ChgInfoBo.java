/*
 * Holds the identifiers and date of one personnel change as a mutable object filled through
 * setters and read through getters. No method checks or links the values, so any consistency
 * between the IDs rests with the caller.
 */
package kd.opmc.pmd.business.domain.perffile.entity;

import java.util.Date;

public class ChgInfoBo {
    /**
     * Identifier of the change record; the constructor sets it to 0L.
     */
    private Long recordId;
    private Long chgCategoryId;
    private Long personId;
    private Long employeeId;
    /**
     * depempbId and depempaId are stored independently; no method sets one from the other.
     */
    private Long depempbId;
    private Long depempaId;
    /**
     * Change date; null until it is set.
     */
    private Date changeDate;
    private Long actionId;
    /**
     * empposrelaId, empposrelbId and name are not set by the constructor, so their getters return
     * null until set, while the other Long IDs return 0L.
     */
    private Long empposrelaId;
    private Long empposrelbId;
    private String name;

    /**
     * Uses 0L rather than null for most IDs, so callers comparing against 0L see "unset" for those
     * fields only. The exceptions are empposrelaId, empposrelbId and name, which stay null.
     */
    public ChgInfoBo(){
        recordId = 0L;
        chgCategoryId = 0L;
        personId = 0L;
        employeeId = 0L;
        depempbId = 0L;
        depempaId = 0L;
        changeDate = null;
        actionId = 0L;
    }
    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public Long getChgCategoryId() {
        return chgCategoryId;
    }

    public void setChgCategoryId(Long chgCategoryId) {
        this.chgCategoryId = chgCategoryId;
    }

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public Long getDepempbId() {
        return depempbId;
    }

    public void setDepempbId(Long depempbId) {
        this.depempbId = depempbId;
    }

    public Long getDepempaId() {
        return depempaId;
    }

    public void setDepempaId(Long depempaId) {
        this.depempaId = depempaId;
    }

    public Date getChangeDate() {
        return changeDate;
    }

    public void setChangeDate(Date changeDate) {
        this.changeDate = changeDate;
    }

    public Long getActionId() {
        return actionId;
    }

    public void setActionId(Long actionId) {
        this.actionId = actionId;
    }

    public Long getEmpposrelaId() {
        return empposrelaId;
    }

    public void setEmpposrelaId(Long empposrelaId) {
        this.empposrelaId = empposrelaId;
    }

    public Long getEmpposrelbId() {
        return empposrelbId;
    }

    public void setEmpposrelbId(Long empposrelbId) {
        this.empposrelbId = empposrelbId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
