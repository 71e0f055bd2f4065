/*
 * Describes a process by its name, a security-access flag, the text of four procedure sections
 * (prolog, metadata, data, epilog) and its list of parameters. Every field has a getter and setter
 * pair with no checks, and toString prints all of them.
 */
package com.fenrano.rest.api.pojo;

import java.util.List;

public class ProcessOdata {

    private String Name;
    /**
     * Boxed so it can stay null when nothing sets it; the getter below turns that null into false.
     */
    private Boolean HasSecurityAccess;

    private String PrologProcedure;
    private String MetadataProcedure;
    private String DataProcedure;
    private String EpilogProcedure;

    /**
     * Stored and returned by reference, and null until set.
     */
    private List<ProcessParameter> Parameters;

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    /**
     * Boolean.TRUE.equals is true only for a non-null TRUE, so an unset flag reads as false
     * instead of throwing on unboxing.
     */
    public boolean isHasSecurityAccess() {
        return Boolean.TRUE.equals(HasSecurityAccess);
    }

    /**
     * Takes a primitive, so this setter can never store null; the value is autoboxed into the
     * field.
     */
    public void setHasSecurityAccess(boolean hasSecurityAccess) {
        HasSecurityAccess = hasSecurityAccess;
    }

    public String getPrologProcedure() {
        return PrologProcedure;
    }

    public void setPrologProcedure(String prologProcedure) {
        PrologProcedure = prologProcedure;
    }

    public String getMetadataProcedure() {
        return MetadataProcedure;
    }

    public void setMetadataProcedure(String metadataProcedure) {
        MetadataProcedure = metadataProcedure;
    }

    public String getDataProcedure() {
        return DataProcedure;
    }

    public void setDataProcedure(String dataProcedure) {
        DataProcedure = dataProcedure;
    }

    public String getEpilogProcedure() {
        return EpilogProcedure;
    }

    public void setEpilogProcedure(String epilogProcedure) {
        EpilogProcedure = epilogProcedure;
    }

    public List<ProcessParameter> getParameters() {
        return Parameters;
    }

    public void setParameters(List<ProcessParameter> parameters) {
        Parameters = parameters;
    }

    @Override
    public String toString() {
        return "ProcessOdata [Name=" + Name + ", HasSecurityAccess=" + HasSecurityAccess + ", PrologProcedure="
                + PrologProcedure + ", MetadataProcedure=" + MetadataProcedure + ", DataProcedure=" + DataProcedure
                + ", EpilogProcedure=" + EpilogProcedure + ", Parameters=" + Parameters + "]";
    }
}
