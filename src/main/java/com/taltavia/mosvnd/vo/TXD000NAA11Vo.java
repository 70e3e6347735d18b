/*
 * Mutable holder of 21 String fields, each with a plain getter and setter that read or write the
 * field with no check or conversion.
 */
package com.taltavia.mosvnd.vo;

/**
 * There is only the implicit no-argument constructor, so a new instance starts with every field
 * null and is filled through the setters.
 */
public class TXD000NAA11Vo {


  /**
   * These fields have package access, so other classes in com.taltavia.mosvnd.vo can read and write
   * them without the accessors. Any field never set stays null.
   */
  String FLAG, RVCOEF, RVCOEFLIST, CNTRNO, RVSNO, EQNO, MTNO,
      QTY, UN, EGM, ULMK, COMT, RWKDAT, ID, CNTRCO, CNTRNONM, CO, PMFCT, EQNM, MTNM, VNDNO;

  public String getFLAG() {
    return FLAG;
  }

  /**
   * Stores the reference as given; null and empty strings are both accepted.
   */
  public void setFLAG(String FLAG) {
    this.FLAG = FLAG;
  }

  public String getRVCOEF() {
    return RVCOEF;
  }

  public void setRVCOEF(String RVCOEF) {
    this.RVCOEF = RVCOEF;
  }

  public String getRVCOEFLIST() {
    return RVCOEFLIST;
  }

  /**
   * RVCOEFLIST is a separate field from RVCOEF, so setting one leaves the other unchanged.
   */
  public void setRVCOEFLIST(String RVCOEFLIST) {
    this.RVCOEFLIST = RVCOEFLIST;
  }

  public String getID() {
    return ID;
  }

  /**
   * Nothing is synchronized, so an instance shared across threads needs outside locking.
   */
  public void setID(String ID) {
    this.ID = ID;
  }

  public String getCNTRCO() {
    return CNTRCO;
  }

  public void setCNTRCO(String CNTRCO) {
    this.CNTRCO = CNTRCO;
  }

  public String getCNTRNO() {
    return CNTRNO;
  }

  public void setCNTRNO(String CNTRNO) {
    this.CNTRNO = CNTRNO;
  }

  public String getCNTRNONM() {
    return CNTRNONM;
  }

  public void setCNTRNONM(String CNTRNONM) {
    this.CNTRNONM = CNTRNONM;
  }

  public String getCO() {
    return CO;
  }

  public void setCO(String CO) {
    this.CO = CO;
  }

  public String getPMFCT() {
    return PMFCT;
  }

  public void setPMFCT(String PMFCT) {
    this.PMFCT = PMFCT;
  }

  public String getRVSNO() {
    return RVSNO;
  }

  public void setRVSNO(String RVSNO) {
    this.RVSNO = RVSNO;
  }

  public String getEQNO() {
    return EQNO;
  }

  public void setEQNO(String EQNO) {
    this.EQNO = EQNO;
  }

  public String getEQNM() {
    return EQNM;
  }

  public void setEQNM(String EQNM) {
    this.EQNM = EQNM;
  }

  public String getMTNO() {
    return MTNO;
  }

  public void setMTNO(String MTNO) {
    this.MTNO = MTNO;
  }

  public String getMTNM() {
    return MTNM;
  }

  public void setMTNM(String MTNM) {
    this.MTNM = MTNM;
  }

  public String getEGM() {
    return EGM;
  }

  public void setEGM(String EGM) {
    this.EGM = EGM;
  }

  public String getUN() {
    return UN;
  }

  public void setUN(String UN) {
    this.UN = UN;
  }

  public String getRWKDAT() {
    return RWKDAT;
  }

  /**
   * RWKDAT is kept as text exactly as given, with no date parsing or format check.
   */
  public void setRWKDAT(String RWKDAT) {
    this.RWKDAT = RWKDAT;
  }

  public String getQTY() {
    return QTY;
  }

  /**
   * QTY is kept as text, so it is neither parsed nor range-checked; a caller needing a number must
   * convert it and handle a bad format such as an empty string.
   */
  public void setQTY(String QTY) {
    this.QTY = QTY;
  }

  public String getCOMT() {
    return COMT;
  }

  public void setCOMT(String COMT) {
    this.COMT = COMT;
  }

  public String getVNDNO() {
    return VNDNO;
  }

  public void setVNDNO(String VNDNO) {
    this.VNDNO = VNDNO;
  }

  public String getULMK() {
    return ULMK;
  }

  public void setULMK(String ULMK) {
    this.ULMK = ULMK;
  }
}
