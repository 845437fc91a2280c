/*
 * Stores a compiled program's function, variable, structure, record structure and module tables as
 * pair arrays, and rebuilds one from serialized bytes under a class filter.
 */
package solnotra.zpe.core;

import solnotra.generic.JBPair;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.Serializable;

public class YASSCompiledProgram implements Serializable {

  private static final long serialVersionUID = -2787721989856881777L;
  
  JBPair[] functions;
  JBPair[] variables;

  JBPair[] structures;

  JBPair[] record_structures;
  JBPair[] modules;

  /** The classes a compiled program file may hold: ZPE's own and java.lang and java.util ones. */
  public static final ObjectInputFilter CLASSES = ObjectInputFilter.Config.createFilter("solnotra.**;java.lang.*;java.util.*;!*");
  
  public static YASSCompiledProgram fromBytes(byte[] data) throws IOException, ClassNotFoundException {
    try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));) {
      // Set before readObject so every class in the object graph is checked; a rejected class
      // makes readObject throw InvalidClassException.
      ois.setObjectInputFilter(CLASSES);
      // A permitted object of another type fails this cast with ClassCastException.
      return (YASSCompiledProgram) ois.readObject();
    }
  }

}
