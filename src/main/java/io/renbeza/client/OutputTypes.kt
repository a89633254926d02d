/*
 * Holds six singleton OutputType objects, JSON, JSON_OBJECT, CSV, BUNDLE, STRING and SHORT_STRING,
 * which all follow the same pattern. Each one overrides only the five-argument outputFrom, and the
 * shorter default overloads route into it with alternate set to false. Each also overrides
 * toString with a fixed label that appears in its error message.
 */
package io.renbeza.client

import android.os.PersistableBundle
import org.json.JSONObject

/**
 * Holds the predefined [OutputType]s. See [Output.toOutput] for more details.
 */
object OutputTypes {
  
  /**
   * Creates a JSON [String] representation of an output.
   */
  @JvmField
  val JSON: OutputType<String?> = object : OutputType<String?> {
    
    override fun outputFrom(output: Output?, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): String? {
      // A null output maps to null; alternate, index, logLevel and tag are never read. Any
      // non-null output reaches error, which throws IllegalStateException with "!" followed by
      // this object's label, for example "!out:json".
      return when (output) {
        
        null -> null
        
        else -> error("!$this")
        
      }
    }
    
    // Kotlin builds the error text through string interpolation, so changing this label also
    // changes the exception message above.
    override fun toString(): String {
      return "out:json"
    }
    
  }
  
  /**
   * Creates a [JSONObject] representation of an output.
   */
  @JvmField
  val JSON_OBJECT: OutputType<JSONObject?> = object : OutputType<JSONObject?> {
    
    override fun outputFrom(output: Output?, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): JSONObject? {
      // Same branches as JSON, but the result is typed as JSONObject; a non-null output throws
      // with "!out:json-object".
      return when (output) {
        
        null -> null
        
        else -> error("!$this")
        
      }
    }
    
    override fun toString(): String {
      return "out:json-object"
    }
    
  }
  
  /**
   * Creates a CSV [String] representation of an output.
   */
  @JvmField
  val CSV: OutputType<String?> = object : OutputType<String?> {
    
    override fun outputFrom(output: Output?, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): String? {
      return when (output) {
        
        null -> null
        
        else -> error("!$this")
        
      }
    }
    
    override fun toString(): String {
      return "out:csv"
    }
    
  }
  
  /**
   * Creates a [PersistableBundle] representation of an output.
   */
  @JvmField
  val BUNDLE: OutputType<PersistableBundle?> = object : OutputType<PersistableBundle?> {
    
    override fun outputFrom(output: Output?, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): PersistableBundle? {
      // A non-null output throws with "!out:bundle", so only a null input yields a result, which
      // is a null PersistableBundle.
      return when (output) {
        
        null -> null
        
        else -> error("!$this")
        
      }
    }
    
    override fun toString(): String {
      return "out:bundle"
    }
    
  }
  
  /**
   * Creates a [String] representation of an output.
   */
  @JvmField
  val STRING: OutputType<String?> = object : OutputType<String?> {
    
    override fun outputFrom(output: Output?, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): String? {
      return when (output) {
        
        null -> null
        
        else -> error("!$this")
        
      }
    }
    
    override fun toString(): String {
      return "out:string"
    }
    
  }
  
  /**
   * Creates a very short, minimal [String] representation of an output.
   */
  @JvmField
  val SHORT_STRING: OutputType<String?> = object : OutputType<String?> {
    
    override fun outputFrom(output: Output?, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): String? {
      return when (output) {
        
        null -> null
        
        else -> error("!$this")
        
      }
    }
    
    override fun toString(): String {
      // Supplies the "!out:short-string" message that is thrown for any non-null output.
      return "out:short-string"
    }
    
  }
  
}
