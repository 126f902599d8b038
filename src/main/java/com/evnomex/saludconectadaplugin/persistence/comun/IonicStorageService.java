package com.evnomex.saludconectadaplugin.persistence.comun;

import java.util.List;

/**
 * Interface para la implementación del IonicStorageService.
 *
 */
public interface IonicStorageService {

    //Añadir elementos
    public void addElement(String key, String valor);

    //Actualizar elementos
    public int updateElement(String key, String valor);

    //Borrar elementos
    public int deleteElement(String key);

    //Borrar todos los elementos
    public int deleteAll(List<String> keysToKeep);

    //Obtener un elemento de SQLite
    public String getElement(String key);
}
