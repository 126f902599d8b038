/*
 * Contract for a queue of StorageUnit records waiting to be sent: add, read, update, delete and
 * count units, and select the ones due after a wait in milliseconds.
 */
package com.evnomex.saludconectadaplugin.persistence;

import java.util.List;

public interface PersistentService {

  public abstract void addElement(StorageUnit storageUnit);

  public abstract StorageUnit getElement();

  public List<StorageUnit> getAllElements();

  public abstract int updateElement(StorageUnit storageUnit);

  public void deleteElement(StorageUnit storageUnit);

  public abstract void deleteAllElements();

  public int countAll();

  public List<StorageUnit> getAllElementsToSendByTime(int timeMillisToWaitForSend);
}
