/*
 * Combo box that lists twelve localized unit names, each tied to a fixed power-of-ten multiplier.
 * The names are read once from the message resources into static fields, and the static block puts
 * them in the order the constructor displays. dispToValue and valueToDisp use the same table in
 * both directions, so the fifth name gives 1.0E+6 and 1.0E+6 gives the fifth name back.
 */
package com.brirotec.ide.gex.dialog.graph;

import com.brirotec.common.MessageManager;

import javax.swing.JComboBox;

public class UnitBox extends JComboBox
{
  private static MessageManager mm = IdeGraphMessage.get();

  private static String[] units;

  /**
   * Static fields initialise in textual order, so mm above must already be assigned before these
   * lookups run.
   */
  private static String unitName1 = mm.getMessage("unit.1");
  private static String unitName2 = mm.getMessage("unit.2");
  private static String unitName3 = mm.getMessage("unit.3");
  private static String unitName4 = mm.getMessage("unit.4");
  private static String unitName5 = mm.getMessage("unit.5");
  private static String unitName6 = mm.getMessage("unit.6");
  private static String unitName7 = mm.getMessage("unit.7");
  private static String unitName8 = mm.getMessage("unit.8");
  private static String unitName9 = mm.getMessage("unit.9");
  private static String unitName10 = mm.getMessage("unit.10");
  private static String unitName11 = mm.getMessage("unit.11");
  private static String unitName12 = mm.getMessage("unit.12");


  /**
   * Runs after the field initialisers above, so every unitName is already filled when copied; each
   * array index is one less than the name's number.
   */
  static
  {
    units = new String[ 12 ];
    units[ 0 ] = unitName1;
    units[ 1 ] = unitName2;
    units[ 2 ] = unitName3;
    units[ 3 ] = unitName4;
    units[ 4 ] = unitName5;
    units[ 5 ] = unitName6;
    units[ 6 ] = unitName7;
    units[ 7 ] = unitName8;
    units[ 8 ] = unitName9;
    units[ 9 ] = unitName10;
    units[ 10 ] = unitName11;
    units[ 11 ] = unitName12;
  }

  public UnitBox()
  {
    super( units );
  }

  /**
   * Converts a displayed unit name to its multiplier; unknown names give 1.
   */
  public static double dispToValue( String unitname )
  {
    // Matches by string equality with the loaded names, so a null unitname throws
    // NullPointerException. If two message keys resolve to the same text, the earlier check wins.
    if ( unitname.equals( unitName1 ) )
    {
      return 1;
    }
    else if ( unitname.equals( unitName2 ) )
    {
      return 1.0E+2;
    }
    else if ( unitname.equals( unitName3 ) )
    {
      return 1.0E+3;
    }
    else if ( unitname.equals( unitName4 ) )
    {
      return 1.0E+4;
    }
    else if ( unitname.equals( unitName5 ) )
    {
      return 1.0E+6;
    }
    else if ( unitname.equals( unitName6 ) )
    {
      return 1.0E+7;
    }
    else if ( unitname.equals( unitName7 ) )
    {
      return 1.0E+8;
    }
    else if ( unitname.equals( unitName8 ) )
    {
      return 1.0E+9;
    }
    else if ( unitname.equals( unitName9 ) )
    {
      return 1.0E-2;
    }
    else if ( unitname.equals( unitName10 ) )
    {
      return 1.0E-3;
    }
    else if ( unitname.equals( unitName11 ) )
    {
      return 1.0E-4;
    }
    else if ( unitname.equals( unitName12 ) )
    {
      return 1.0E-6;
    }
    return 1;
  }

  public static String valueToDisp( double value )
  {
    // Uses exact double equality, so only the listed constants match; a value such as 500 matches
    // none of them.
    if ( value == 1 )
    {
      return unitName1;
    }
    else if ( value == 1.0E+2 )
    {
      return unitName2;
    }
    else if ( value == 1.0E+3 )
    {
      return unitName3;
    }
    else if ( value == 1.0E+4 )
    {
      return unitName4;
    }
    else if ( value == 1.0E+6 )
    {
      return unitName5;
    }
    else if ( value == 1.0E+7 )
    {
      return unitName6;
    }
    else if ( value == 1.0E+8 )
    {
      return unitName7;
    }
    else if ( value == 1.0E+9 )
    {
      return unitName8;
    }
    else if ( value == 1.0E-2 )
    {
      return unitName9;
    }
    else if ( value == 1.0E-3 )
    {
      return unitName10;
    }
    else if ( value == 1.0E-4 )
    {
      return unitName11;
    }
    else if ( value == 1.0E-6 )
    {
      return unitName12;
    }
    // Any unlisted value displays as the first unit name, so passing that name back to dispToValue
    // gives 1, not the original value.
    return unitName1;
  }
}
