/*
 * Finds an Android resource id at run time by reflecting on the app's generated R class, so
 * callers can name the resource kind and entry as strings instead of compile-time constants.
 */
package pelnetia;

import android.content.Context;

public class MResource {

	public static  int getIdByName(Context context,String className,String name ){  
        String packageName = context.getPackageName();  
        Class r = null;  
        int id = 0;  
        try {  
            r = Class.forName(packageName+".R"); 
          
            Class[] classes = r.getClasses();
            Class desireClass = null;

            // nested classes of R are named like "pkg.R$layout"
            for (int i = 0; i < classes.length; ++i) {
                if (classes[i].getName().split("\\$")[1].equals(className)) {
                    desireClass = classes[i];
                    break;
                }
            }

            // Any failed lookup, such as a missing class or field or a nested class name without a
            // "$", leaves id at 0, which is returned.
            if(desireClass != null)
                id = desireClass.getField(name).getInt(desireClass); 
          
        } catch (Exception e) {  
            e.printStackTrace();
        }  
      
        return id;  
    }

}
