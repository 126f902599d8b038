/*
 * Plain holder for one queued request: the JSON body, the target HTTP resource and method code,
 * the retry count, the request state and the creation time in milliseconds. PersistentServiceSQL
 * maps each field to a column and fills _id from the inserted row.
 */
package com.evnomex.saludconectadaplugin.persistence;

import com.evnomex.saludconectadaplugin.constants.RequestState;

import java.util.Calendar;

public class StorageUnit {

  // Registro de la tabla de elementos pendientes de enviar
  private int _id;
  private String json;
  private int retries;
  private RequestState state;
  private long createdAtMilis;

  private String httpResource;
  private int httpMethod;

  /**
   * Leaves the defaults (_id 0, retries 0, state null, createdAtMilis 0); the SQL reader uses it
   * and then sets every field from the cursor.
   */
  public StorageUnit()
  {}

  //parametrizado
  public StorageUnit( String json, String httpResource, int httpMethod )
  {
    // New units start READY with zero retries, so the time-based query picks them up without any
    // wait; _id stays 0 until addElement stores the row id.
    this.json = json;
    this.retries = 0;
    this.state = RequestState.READY;
    // Milliseconds since the epoch, compared with the current time in the PENDING wait check.
    this.createdAtMilis = Calendar.getInstance().getTimeInMillis();
    this.httpResource = httpResource;
    this.httpMethod = httpMethod;
  }

  public String getJson() {
    return json;
  }

  public void setJson(String json) {
    this.json = json;
  }

  public int get_id() {
    return _id;
  }

  public void set_id(int _id) {
    this._id = _id;
  }

  public int getRetries() {
    return retries;
  }

  public void setRetries(int retries) {
    this.retries = retries;
  }

  public RequestState getState() {
    return state;
  }

  public void setState(RequestState state) {
    this.state = state;
  }

  public long getCreatedAtMilis() {
    return createdAtMilis;
  }

  public void setCreatedAtMilis(long createdAtMilis) {
    this.createdAtMilis = createdAtMilis;
  }

  public String getHttpResource() {
    return httpResource;
  }

  public void setHttpResource(String httpResource) {
    this.httpResource = httpResource;
  }

  public int getHttpMethod() {
    return httpMethod;
  }

  public void setHttpMethod(int httpMethod) {
    this.httpMethod = httpMethod;
  }


  @Override
  public String toString() {
    return "StorageUnit{" +
      "_id=" + _id +
      ", json='" + json + '\'' +
      ", retries=" + retries +
      ", state=" + state +
      ", createdAtMilis=" + createdAtMilis +
      ", httpResource=" + httpResource +
      ", httpMethod=" + httpMethod +
      '}';
  }
}
