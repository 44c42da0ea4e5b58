package cat.gencat.justicia.validation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * <p>Utilitat per el sistema de validaci&oacute;.</p>
 * @see Map
 */
public class CollectionUtils {

	/** Constant SORT_DESCENDANT */
	public static final Integer SORT_DESCENDANT = new Integer(-1);
	
	/** Constant SORT_ASCENDANT */
	public static final Integer SORT_ASCENDANT = new Integer(1);
		
	/**
	 * 
     * <p>Converteix l'objecte dto passat passat p.v. a un Map. 
     * Aquest metode fa servir els getters de dto per construir el 
     * HashMap.</p>
     *
     * @param dto	objecte del qual es generara el Map
     * @return Map
     * @throws NullPointerException
     */
    public static Map getMapFromDto(Object dto) throws NullPointerException {
        return getMapFromDto(dto, new HashMap());
    }
	
	/**
	 * 
     * <p>Converteix l'objecte dto passat passat p.v. a un Map. 
     * Aquest metode fa servir els getters de dto per construir el 
     * HashMap.</p>
     *
     * @param dto	objecte del qual es generara el Map
     * @param map	Map on s'afegeixen els valors
     * @return Map
     * @throws NullPointerException
     */
    public static Map getMapFromDto(Object dto, Map map) throws NullPointerException {
        // A null dto throws NullPointerException here.
        Class dtoClass = dto.getClass();
        Method[] methods = dtoClass.getMethods();
        Method metodeGetter;
        String nomMetodeGetter;
        String campBD;
        Class returnType;
        Object retVal;
        TreeSet ts = new TreeSet();
        // Getters interns de les implementacions xmlbeans que no s'han d'incloure
        if (dtoClass.getPackage().getName().endsWith("model.xmlbeans.impl")) {
        	ts.add("getObjectValue");
        	ts.add("getStringValue");
        }
        
                
        for(int i = 0; i < methods.length; i++){
            
            metodeGetter = methods[i];
            nomMetodeGetter = metodeGetter.getName();
            
            if (nomMetodeGetter.startsWith("get") && !ts.contains(nomMetodeGetter)) {
                returnType = metodeGetter.getReturnType();
                if (returnType.getPackage() == null || !returnType.getPackage().getName().endsWith("model.xmlbeans")) {
	                try{
	                    // Es mira si existeix el setter per evitar propietats que no siguin exposable com JavaBeans posem dintre d'un try/catch
	                    // per si no el troba generi una excepció (la que desitjem) aixina podem catch'ar-la i seguir el bucle.
	                    campBD = nomMetodeGetter.substring(3);
	                    // Only getters with a matching setter taking exactly the return type are
	                    // kept, so read-only properties and getClass are skipped by the caught
	                    // NoSuchMethodException.
	                    dtoClass.getMethod("set" + campBD, new Class[] {returnType});
	                    // A getter that takes parameters fails here with IllegalArgumentException,
	                    // and one that throws gives InvocationTargetException; both are dropped
	                    // and the loop continues.
	                    retVal = metodeGetter.invoke(dto, (Object[])null);
	                    // Null values are still stored; only values whose class name contains
	                    // "XmlObject" are left out.
	                    if (retVal == null || retVal.getClass().getName().indexOf("XmlObject") < 0) 
	                    	map.put(campBD, retVal);
	                }catch(SecurityException e){
	                }catch(NoSuchMethodException e){
	                }catch(IllegalArgumentException e){
	                }catch(IllegalAccessException e){
	                }catch(InvocationTargetException e){
	                }
                }
            }
        }   
        // Entries already in map with the same key are overwritten.
        return map;
    }
    
}
