/*
 * Mutable holder of 22 String fields, each with a plain getter and setter that copy the reference
 * in or out with no validation.
 */
package com.taltavia.mosvnd.vo;

/**
 * Only the implicit no-argument constructor exists, so instances are built empty and filled field
 * by field.
 */
public class TXD000NAA13Vo {
  /**
   * Package access lets code in com.taltavia.mosvnd.vo bypass the setters. Fields not assigned stay
   * null, so callers must handle null from every getter.
   */
  String ID, CNTRNO, RVSNO, EQNO, KDCLASS, ACGPEEPATH, MTNO,
      TAPDAT, UN, EGM, ULMK, COMT, CNTRCO, CNTRNONM, CO, PMFCT, EQNM, MTNM, KDCLASSNM, ACGPEENM, VNDNO, ENCRYPTMK;

  public String getID() {
    return ID;
  }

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

  public String getKDCLASS() {
    return KDCLASS;
  }

  /**
   * KDCLASS and KDCLASSNM are independent fields, so setting one does not update the other; set
   * both to keep them in step.
   */
  public void setKDCLASS(String KDCLASS) {
    this.KDCLASS = KDCLASS;
  }

  public String getKDCLASSNM() {
    return KDCLASSNM;
  }

  public void setKDCLASSNM(String KDCLASSNM) {
    this.KDCLASSNM = KDCLASSNM;
  }

  public String getACGPEENM() {
    return ACGPEENM;
  }

  /**
   * ACGPEENM and ACGPEEPATH are likewise independent, and neither setter touches the other field.
   */
  public void setACGPEENM(String ACGPEENM) {
    this.ACGPEENM = ACGPEENM;
  }

  public String getACGPEEPATH() {
    return ACGPEEPATH;
  }

  /**
   * Stored as a plain string; nothing here checks that the path exists or is well formed.
   */
  public void setACGPEEPATH(String ACGPEEPATH) {
    this.ACGPEEPATH = ACGPEEPATH;
  }

  public String getCOMT() {
    return COMT;
  }

  public void setCOMT(String COMT) {
    this.COMT = COMT;
  }

  public String getENCRYPTMK() {
    return ENCRYPTMK;
  }

  /**
   * Stored exactly as given; this class transforms none of its values, this one included.
   */
  public void setENCRYPTMK(String ENCRYPTMK) {
    this.ENCRYPTMK = ENCRYPTMK;
  }

  public String getTAPDAT() {
    return TAPDAT;
  }

  /**
   * TAPDAT is kept as text, with no date parsing or format check.
   */
  public void setTAPDAT(String TAPDAT) {
    this.TAPDAT = TAPDAT;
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
