/*
 * Provides a script-facing Converter object whose fourteen no-argument accessor methods each
 * return one converter child, created once in the constructor, for a quantity such as distance,
 * mass, temperature or fuel economy. A child stores a number and a canonical unit code through
 * set_value, where getType turns free text like " Kilometres " into a code such as "km". Each to_
 * method then converts the stored pair into the category's base unit and, unless the base is the
 * target, from there into the requested unit. Unknown unit text becomes an empty code, which makes
 * the base value 0.0. Children keep their state between calls and are shared by every caller of
 * the same accessor, so set_value has to come before the to_ methods.
 */
package solnotra.zpe.core.objects;

import solnotra.HelperFunctions;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPENumber;

import java.util.HashMap;

/**
 * The 'Converter' object handles units conversions inside ZPE
 */
public class ConverterObject extends ZPEStructure
{
	/**
	 * Lets the accessor command classes further down reach this Converter's converter fields;
	 * inside those inner classes a plain this would refer to the command object, not to the
	 * Converter.
	 */
	private final ConverterObject _this = this;

	/**
	 * Every converter field is final and assigned exactly once in the constructor, so each call to
	 * the matching accessor method hands back the same instance, and a value stored through
	 * set_value stays visible to any later caller of that accessor.
	 */
	private final DistanceConverterObject distance_converter;
	private final MassConverterObject mass_converter;
	private final TemperatureConverterObject temperature_converter;
	private final AreaConverterObject area_converter;
	private final SpeedConverterObject speed_converter;
	private final VolumeConverterObject volume_converter;
	private final EnergyConverterObject energy_converter;
	private final TimeConverterObject time_converter;
	private final DataSizeConverterObject data_size_converter;
	private final PressureConverterObject pressure_converter;
	private final PowerConverterObject power_converter;
	private final AngleConverterObject angle_converter;
	/**
	 * The frequency and fuel economy converters extend ZPEStructure directly rather than
	 * AbstractUnitConverter; they carry their own set_value, value and unit fields, but scripts
	 * drive them with the same set-then-convert sequence.
	 */
	private final FrequencyConverterObject frequency_converter;
	private final FuelEconomyConverterObject fuel_converter;

	/**
	 * Builds all fourteen child converters first, each with this object as its parent, and only
	 * then registers the accessors. The accessors read the final fields when they are invoked, and
	 * because every field is assigned before any accessor is registered, none of them can see a
	 * null converter.
	 */
	public ConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
		super(z, parent, "Converter");

		distance_converter    = new DistanceConverterObject(z, this);
		mass_converter        = new MassConverterObject(z, this);
		temperature_converter = new TemperatureConverterObject(z, this);
		area_converter        = new AreaConverterObject(z, this);
		speed_converter       = new SpeedConverterObject(z, this);
		volume_converter      = new VolumeConverterObject(z, this);
		energy_converter      = new EnergyConverterObject(z, this);
		time_converter        = new TimeConverterObject(z, this);
		data_size_converter   = new DataSizeConverterObject(z, this);
		pressure_converter    = new PressureConverterObject(z, this);
		power_converter       = new PowerConverterObject(z, this);
		angle_converter       = new AngleConverterObject(z, this);
		frequency_converter   = new FrequencyConverterObject(z, this);
		fuel_converter        = new FuelEconomyConverterObject(z, this);

		// The string key given to addNativeMethod is the name scripts call, and it matches the
		// getName value of the command it registers, so renaming a method means changing both
		// places.
		addNativeMethod("distance",   new distance_Command());
		addNativeMethod("mass",       new mass_Command());
		addNativeMethod("temperature",new temperature_Command());
		addNativeMethod("area",       new area_Command());
		addNativeMethod("speed",      new speed_Command());
		addNativeMethod("volume",     new volume_Command());
		addNativeMethod("energy",     new energy_Command());
		addNativeMethod("time",       new time_Command());
		addNativeMethod("data_size",  new data_size_Command());
		addNativeMethod("pressure",   new pressure_Command());
		addNativeMethod("power",      new power_Command());
		addNativeMethod("angle",      new angle_Command());
		addNativeMethod("frequency",  new frequency_Command());
		addNativeMethod("fuel",       new fuel_Command());
	}

	/**
	 * Default template for the converter commands: it declares a number parameter "value" and a
	 * string parameter "type", needs permission level 0 and returns null from run. The to_
	 * commands override the parameter lists with empty arrays and override run and getName, while
	 * the frequency and fuel set_value commands keep these two-parameter defaults and override
	 * only run and getName.
	 */
	static class baseCommand implements ZPEObjectNativeMethod
	{

		@Override
		public String[] getParameterNames() {
			return new String[]{"value", "type"};
		}

		@Override
		public String[] getParameterTypes() {
			return new String[]{"number", "string"};
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
			// Every class in this document that extends baseCommand overrides run, so this null
			// body is not what any registered script method executes.
			return null;
		}

		@Override
		public int getRequiredPermissionLevel() {
			return 0;
		}

		@Override
		public String getName() {
			return "";
		}

		@Override
		public byte[] returnTypes() {
			// The to_ commands and the frequency and fuel set_value commands inherit this
			// return-type code unchanged; the shared set_value command and the fourteen accessor
			// commands each declare a different code of their own.
			return new byte[]{120};
		}
	}


	/**
	 * Core base for unit converters. Defines the common API and how
	 * instances of subclasses are exposed as native methods via ZPE.
	 *
	 * All converters follow the same three-step pattern:
	 * The converter sets its internal raw value and type:
	 *   $dist->set_value(123.5, "ft");
	 * one of the "to_" prefixed methods is chosen.
	 * converter returns a ZPENumber with the resulting value.
	 * The set_value method always returns the converter itself to allow
	 * for chaining:  $dist->set_value(123.5, "ft")->to_metres();
	 */
	public abstract static class AbstractUnitConverter extends ZPEStructure
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Refers to the converter itself, so set_value can hand the converter back to the script
		 * instead of the command instance that is running.
		 */
		protected final AbstractUnitConverter _this = this;

		/**
		 * The stored value and unit code are the whole state of a converter. They start as 0.0 and
		 * the empty code, so a to_ call made before any set_value converts from an empty unit, and
		 * toBaseUnit then yields a base value of 0.0.
		 */
		protected double _value = 0.0;
		/**
		 * Holds only what getType returned: a short canonical code such as "ft" or "kg", or the
		 * empty string when the text given to set_value was not recognised.
		 */
		protected String _type  = "";

		/**
		 * Registers set_value in the shared constructor, which runs before the subclass
		 * constructor body, so every concrete converter gets set_value without registering it
		 * again and then adds its own to_ methods.
		 */
		public AbstractUnitConverter(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent, String objectName) throws ZPERuntimeException {
			super(z, parent, objectName);
			addNativeMethod("set_value", new set_value_Command());
		}

		/**
		 * Subclasses map free-form user text to one canonical code that toBaseUnit and
		 * fromBaseUnit switch on; returning the empty string is how an unrecognised unit is
		 * marked.
		 */
		protected abstract String getType(String t);

		/**
		 * Converts v, given in canonical unit t, into the category's base unit; each
		 * implementation here returns 0.0 for an empty or unknown code.
		 */
		protected abstract double toBaseUnit(String t, double v);

		/**
		 * Inverse of toBaseUnit: turns an amount in the base unit into canonical unit t, again
		 * returning 0.0 for an empty or unknown code.
		 */
		protected abstract double fromBaseUnit(String t, double base);

		protected double currentToBase() {
			// Reads the stored pair directly. The to_ methods whose target is the base unit itself
			// call this and skip fromBaseUnit, since converting base to base would give the same
			// number.
			return toBaseUnit(_type, _value);
		}

		protected double convertTo(String targetType) {
			// Going through the base unit means each category needs one factor per unit rather
			// than one per pair of units. Distance example: 123.5 ft becomes 123.5 × 0.3048 =
			// 37.6428 m, and then 37.6428 / 1000 = 0.0376428 km. targetType is used as given, not
			// passed through getType, so callers must supply a canonical code.
			double base = currentToBase();
			return fromBaseUnit(targetType, base);
		}

		protected double parseNumber(ZPEType t) {
			// Works on the argument's string form, so whatever ZPEType the script passed is turned
			// into text and handed to HelperFunctions.stringToDouble; a missing argument arrives
			// as null and toString then throws NullPointerException.
			return HelperFunctions.stringToDouble(t.toString());
		}

		protected boolean isValidUnit(String t) {
			return t != null && !t.isEmpty();
		}

		/**
		 * A non-static inner class, so run can write the enclosing converter's value and unit
		 * fields directly.
		 */
		class set_value_Command implements ZPEObjectNativeMethod
		{
			@Override
			public String[] getParameterNames() {
				return new String[]{"value", "type"};
			}

			@Override
			public String[] getParameterTypes() {
				return new String[]{"number", "string"};
			}

			@Override
			public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
				// The number is parsed before the unit is normalised, and both fields are
				// overwritten on every call, so a second set_value fully replaces the first,
				// including setting the unit back to the empty code when the new type text is not
				// recognised.
				_value = parseNumber(parameters.get("value"));
				_type = getType(parameters.get("type").toString());
				// _this is the outer converter; a bare this here would be the set_value command
				// object rather than the converter the script is working with.
				return _this;
			}

			@Override
			public int getRequiredPermissionLevel() {
				return 0;
			}

			@Override
			public String getName() {
				return "set_value";
			}

			@Override
			public byte[] returnTypes() {
				return new byte[]{9};
			}
		}
	}

	/**
	 * DISTANCE UNIT CONVERTER. ATOMIC UNIT - METRES
	 */
	public static class DistanceConverterObject extends AbstractUnitConverter
	{
		private static final long serialVersionUID = -6254945662973500054L;

		// 1 METRE = 1 METER
		private static final double MILES_TO_METRES         = 1609.344;    // international mile
		/**
		 * Each constant is metres per one unit, so toBaseUnit multiplies by it and fromBaseUnit
		 * divides by it; for instance 12 in × 0.0254 = 0.3048 m, the same as 1 ft.
		 */
		private static final double YARDS_TO_METRES         = 0.9144;
		private static final double FEET_TO_METRES          = 0.3048;
		private static final double INCHES_TO_METRES        = 0.0254;
		/**
		 * With a nautical mile at 1852 m, 1 nmi converts to 1852 / 1609.344 ≈ 1.1508 statute miles
		 * through the metre base.
		 */
		private static final double NAUTICAL_MILES_TO_METRES = 1852.0;

		/**
		 * The shared constructor has already added set_value; this adds twelve to_ targets. The
		 * picometre method is registered as "to_picometers", unlike the "-metres" spelling of the
		 * other metric names, and scripts have to use that exact spelling.
		 */
		public DistanceConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
			super(z, parent, "DistanceConverter");

			addNativeMethod("to_kilometres", new to_kilometres_Command());
			addNativeMethod("to_metres", new to_metres_Command());
			addNativeMethod("to_miles", new to_miles_Command());
			addNativeMethod("to_yards", new to_yards_Command());
			addNativeMethod("to_feet", new to_feet_Command());
			addNativeMethod("to_centimetres", new to_centimetres_Command());
			addNativeMethod("to_millimetres", new to_millimetres_Command());
			addNativeMethod("to_micrometres", new to_micrometres_Command());
			addNativeMethod("to_nanometres", new to_nanometres_Command());
			addNativeMethod("to_picometers", new to_picometers_Command());
			addNativeMethod("to_inches", new to_inches_Command());
			addNativeMethod("to_nautical_miles", new to_nautical_miles_Command());
		}

		@Override
		protected String getType(String t) {
			if (t == null) return "";
			// Only trimming and lowercasing are applied, so internal spaces survive; that is why
			// both the spaced and unspaced nautical-mile spellings appear as separate cases.
			t = t.trim().toLowerCase();

			// Many spellings collapse to one code: " Kilometres ", "KILOMETER" and "km" all become
			// "km". Every canonical code is itself listed as an input, so feeding getType its own
			// output returns the same code, while unlisted text such as "kms" gives the empty
			// code.
			switch (t){
				case "yards":
				case "yard":
				case "yd":
				case "yr":
					return "yd";
				case "miles":
				case "mile":
				case "mi":
					return "mi";
				case "nauticalmiles":
				case "nautical miles":
				case "nauticalmile":
				case "nautical mile":
				case "nmi":
				case "nmile":
					return "nmi";
				case "feet":
				case "foot":
				case "ft":
					return "ft";
				case "inches":
				case "inch":
				case "in":
					return "in";
				case "kilometers":
				case "kilometres":
				case "kilometer":
				case "kilometre":
				case "km":
					return "km";
				case "meters":
				case "metres":
				case "meter":
				case "metre":
				case "m":
					return "m";
				case "centimeters":
				case "centimetres":
				case "centimeter":
				case "centimetre":
				case "cm":
					return "cm";
				case "millimeters":
				case "millimetres":
				case "millimeter":
				case "millimetre":
				case "mm":
					return "mm";
				case "micrometers":
				case "micrometres":
				case "micrometer":
				case "micrometre":
				case "um":
				// The micro sign followed by m is accepted next to the ASCII "um" and maps to the
				// same code.
				case "\u00b5m":
					return "um";
				case "nanometers":
				case "nanometres":
				case "nanometer":
				case "nanometre":
				case "nm":
					return "nm";
				case "picometers":
				case "picometres":
				case "picometer":
				case "picometre":
				case "pm":
					return "pm";
				default:
					return "";
			}
		}

		@Override
		protected double toBaseUnit(String t, double v) {
			// The empty check covers the unknown-unit code from getType; the switch default
			// returns the same 0.0 for any other code not listed.
			if (t == null || t.isEmpty()) return 0.0;

			// Metric units scale by powers of ten and customary units multiply by their per-metre
			// constant. Example: 3 mi becomes 3 × 1609.344 = 4828.032 m.
			switch (t) {
				case "m":
					return v;
				case "km":
					return v * 1000;
				case "cm":
					return v / 100;
				case "mm":
					return v / 1000;
				case "um":
					return v / Math.pow(10,6);
				case "nm":
					return v / Math.pow(10,9);
				case "pm":
					return v / Math.pow(10,12);
				case "mi":
					return v * MILES_TO_METRES;
				case "yd":
					return v * YARDS_TO_METRES;
				case "ft":
					return v * FEET_TO_METRES;
				case "in":
					return v * INCHES_TO_METRES;
				case "nmi":
					return v * NAUTICAL_MILES_TO_METRES;
				default:
					return 0.0;
			}
		}

		@Override
		protected double fromBaseUnit(String t, double metres) {
			// Mirrors toBaseUnit case for case with the inverse operation, so converting into
			// metres and back returns the starting number up to floating-point rounding: 37.6428 m
			// / 0.3048 = 123.5 ft.
			if (t == null || t.isEmpty()) return 0.0;

			switch (t) {
				case "m":
					return metres;
				case "km":
					return metres / 1000;
				case "cm":
					return metres * 100;
				case "mm":
					return metres * 1000;
				case "um":
					return metres * Math.pow(10,6);
				case "nm":
					return metres * Math.pow(10,9);
				case "pm":
					return metres * Math.pow(10,12);
				case "mi":
					return metres / MILES_TO_METRES;
				case "yd":
					return metres / YARDS_TO_METRES;
				case "ft":
					return metres / FEET_TO_METRES;
				case "in":
					return metres / INCHES_TO_METRES;
				case "nmi":
					return metres / NAUTICAL_MILES_TO_METRES;
				default:
					return 0.0;
			}
		}

		/**
		 * Each to_ command overrides the inherited two-parameter signature with empty lists,
		 * because it takes no arguments and works only from the stored value and unit.
		 */
		class to_kilometres_Command extends baseCommand
		{
			@Override
			public String[] getParameterNames() {
				return new String[]{};
			}

			@Override
			public String[] getParameterTypes() {
				return new String[]{};
			}

			@Override
			public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
				return new ZPENumber(convertTo("km"));
			}

			@Override
			public String getName() {
				return "to_kilometres";
			}
		}
		/**
		 * Metres are the base unit, so this returns currentToBase() directly; convertTo("m") would
		 * give the same number, because fromBaseUnit returns metres unchanged for "m".
		 */
		class to_metres_Command extends baseCommand
		{
			@Override
			public String[] getParameterNames() {
				return new String[]{};
			}

			@Override
			public String[] getParameterTypes() {
				return new String[]{};
			}

			@Override
			public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
				return new ZPENumber(currentToBase());
			}

			@Override
			public String getName() {
				return "to_metres";
			}
		}
		class to_miles_Command extends baseCommand
		{
			@Override
			public String[] getParameterNames() {
				return new String[]{};
			}

			@Override
			public String[] getParameterTypes() {
				return new String[]{};
			}

			@Override
			public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
				return new ZPENumber(convertTo("mi"));
			}

			@Override
			public String getName() {
				return "to_miles";
			}
		}
		class to_yards_Command extends baseCommand
		{
			@Override
			public String[] getParameterNames() {
				return new String[]{};
			}

			@Override
			public String[] getParameterTypes() {
				return new String[]{};
			}

			@Override
			public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
				return new ZPENumber(convertTo("yd"));
			}

			@Override
			public String getName() {
				return "to_yards";
			}
		}
		class to_feet_Command extends baseCommand
		{
			@Override
			public String[] getParameterNames() {
				return new String[]{};
			}

			@Override
			public String[] getParameterTypes() {
				return new String[]{};
			}

			@Override
			public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
				return new ZPENumber(convertTo("ft"));
			}

			@Override
			public String getName() {
				return "to_feet";
			}
		}
		class to_centimetres_Command extends baseCommand
		{
			@Override
			public String[] getParameterNames() {
				return new String[]{};
			}

			@Override
			public String[] getParameterTypes() {
				return new String[]{};
			}

			@Override
			public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
				return new ZPENumber(convertTo("cm"));
			}

			@Override
			public String getName() {
				return "to_centimetres";
			}
		}
		class to_millimetres_Command extends baseCommand
		{
			@Override
			public String[] getParameterNames() {
				return new String[]{};
			}

			@Override
			public String[] getParameterTypes() {
				return new String[]{};
			}

			@Override
			public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
				return new ZPENumber(convertTo("mm"));
			}

			@Override
			public String getName() {
				return "to_millimetres";
			}
		}
		class to_micrometres_Command extends baseCommand
		{
			@Override
			public String[] getParameterNames() {
				return new String[]{};
			}

			@Override
			public String[] getParameterTypes() {
				return new String[]{};
			}

			@Override
			public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
				return new ZPENumber(convertTo("um"));
			}

			@Override
			public String getName() {
				return "to_micrometres";
			}
		}
		class to_nanometres_Command extends baseCommand
		{
			@Override
			public String[] getParameterNames() {
				return new String[]{};
			}

			@Override
			public String[] getParameterTypes() {
				return new String[]{};
			}

			@Override
			public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
				return new ZPENumber(convertTo("nm"));
			}

			@Override
			public String getName() {
				return "to_nanometres";
			}
		}
		/**
		 * Named with the "-meters" spelling both here and at registration; the canonical code it
		 * converts to is still "pm".
		 */
		class to_picometers_Command extends baseCommand
		{
			@Override
			public String[] getParameterNames() {
				return new String[]{};
			}

			@Override
			public String[] getParameterTypes() {
				return new String[]{};
			}

			@Override
			public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
				return new ZPENumber(convertTo("pm"));
			}

			@Override
			public String getName() {
				return "to_picometers";
			}
		}
		class to_inches_Command extends baseCommand
		{
			@Override
			public String[] getParameterNames() {
				return new String[]{};
			}

			@Override
			public String[] getParameterTypes() {
				return new String[]{};
			}

			@Override
			public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
				return new ZPENumber(convertTo("in"));
			}

			@Override
			public String getName() {
				return "to_inches";
			}
		}
		/**
		 * Converts to the "nmi" code, which getType produces for "nmi", "nmile" and the
		 * spelled-out nautical-mile forms.
		 */
		class to_nautical_miles_Command extends baseCommand
		{
			@Override
			public String[] getParameterNames() {
				return new String[]{};
			}

			@Override
			public String[] getParameterTypes() {
				return new String[]{};
			}

			@Override
			public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
				return new ZPENumber(convertTo("nmi"));
			}

			@Override
			public String getName() {
				return "to_nautical_miles";
			}
		}
	}

	/**
	 * MASS UNIT CONVERTER. BASE: kilograms (kg)
	 */
	public static class MassConverterObject extends AbstractUnitConverter {
		private static final long serialVersionUID = -6254945662973500054L;

		// Base atomic unit: kilograms (kg)

		private static final double GRAMS_TO_KG        = 1.0e-3;
		/**
		 * Mass constants are kilograms per one unit; toBaseUnit multiplies and fromBaseUnit
		 * divides. Example: 2 lb × 0.45359237 = 0.90718474 kg, and 0.90718474 / 0.028349523125 =
		 * 32 oz.
		 */
		private static final double MILLIGRAMS_TO_KG   = 1.0e-6;
		private static final double MICROGRAMS_TO_KG   = 1.0e-9;
		private static final double POUNDS_TO_KG       = 0.45359237;
		private static final double OUNCES_TO_KG       = POUNDS_TO_KG / 16.0; // 0.028349523125
		/**
		 * One stone is 14 lb, and 14 × 0.45359237 = 6.35029318 kg, the value used here.
		 */
		private static final double STONE_TO_KG        = 6.35029318;
		private static final double TONNE_TO_KG        = 1000.0;
		/**
		 * The short ton is 2000 lb (2000 × 0.45359237 = 907.18474 kg) and the long ton 2240 lb
		 * (1016.0469088 kg); getType lists no bare "ton", so the script must qualify it with us,
		 * short, uk, long or imperial.
		 */
		private static final double US_TON_TO_KG       = 907.18474;  // short ton (US)
		private static final double UK_TON_TO_KG       = 1016.0469088;  // long ton (UK)

		/**
		 * Adds ten to_ targets on top of the inherited set_value.
		 */
		public MassConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
			super(z, parent, "MassConverter");
			addNativeMethod("to_kilograms", new to_kilograms_Command());
			addNativeMethod("to_grams", new to_grams_Command());
			addNativeMethod("to_milligrams", new to_milligrams_Command());
			addNativeMethod("to_micrograms", new to_micrograms_Command());
			addNativeMethod("to_pounds", new to_pounds_Command());
			addNativeMethod("to_ounces", new to_ounces_Command());
			addNativeMethod("to_stone", new to_stone_Command());
			addNativeMethod("to_tonnes", new to_tonnes_Command());
			addNativeMethod("to_us_tons", new to_us_tons_Command());
			addNativeMethod("to_uk_tons", new to_uk_tons_Command());
		}

		@Override
		protected String getType(String t) {
			if (t == null) return "";
			// Spaces inside the text are kept, so multi-word names such as "metric ton" and "short
			// tons" are matched literally; "uston" is listed without a space but "shortton" is
			// not.
			t = t.trim().toLowerCase();

			// A bare "t" means the metric tonne of 1000 kg, not either of the two tons.
			switch (t) {
				case "kg":
				case "kilogram":
				case "kilograms":
				case "kilogramme":
				case "kilogrammes":
					return "kg";
				case "g":
				case "gram":
				case "grams":
				case "gramme":
				case "grammes":
					return "g";
				case "mg":
				case "milligram":
				case "milligrams":
				case "milligramme":
				case "milligrammes":
					return "mg";
				case "ug":
				// The micro sign followed by g is accepted alongside the ASCII "ug".
				case "\u00b5g":
				case "microgram":
				case "micrograms":
				case "microgramme":
				case "microgrammes":
					return "ug";
				case "lb":
				case "lbs":
				case "pound":
				case "pounds":
					return "lb";
				case "oz":
				case "ounce":
				case "ounces":
					return "oz";
				case "st":
				case "stone":
				case "stones":
					return "st";
				case "t":
				case "tonne":
				case "tonnes":
				case "metric ton":
				case "metric tons":
				case "metric tonne":
				case "metric tonnes":
					return "t";
				case "us ton":
				case "us tons":
				case "short ton":
				case "short tons":
				// The canonical codes "ton_us" and "ton_uk" are listed as inputs, so every mass
				// code getType returns is also an input it accepts.
				case "ton_us":
				case "uston":
				case "ustons":
					return "ton_us";
				case "uk ton":
				case "uk tons":
				case "long ton":
				case "long tons":
				case "imperial ton":
				case "imperial tons":
				case "ton_uk":
				case "ukton":
				case "uktons":
					return "ton_uk";
				default:
					return "";
			}
		}

		@Override
		protected double toBaseUnit(String t, double v) {
			// Mass switches on the code directly instead of using a factor table; an empty or
			// unknown code gives a base value of 0.0.
			if (t == null || t.isEmpty()) return 0.0;

			switch (t) {
				case "kg": return v;
				case "g":  return v * GRAMS_TO_KG;
				case "mg": return v * MILLIGRAMS_TO_KG;
				case "ug": return v * MICROGRAMS_TO_KG;
				case "lb": return v * POUNDS_TO_KG;
				case "oz": return v * OUNCES_TO_KG;
				case "st": return v * STONE_TO_KG;
				case "t":  return v * TONNE_TO_KG;
				case "ton_us": return v * US_TON_TO_KG;
				case "ton_uk": return v * UK_TON_TO_KG;
				default:   return 0.0;
			}
		}

		@Override
		protected double fromBaseUnit(String t, double kilograms) {
			if (t == null || t.isEmpty()) return 0.0;

			switch (t) {
				case "kg": return kilograms;
				// Divides by the per-unit factor, so 1.5 kg / 0.001 = 1500 g.
				case "g":  return kilograms / GRAMS_TO_KG;
				case "mg": return kilograms / MILLIGRAMS_TO_KG;
				case "ug": return kilograms / MICROGRAMS_TO_KG;
				case "lb": return kilograms / POUNDS_TO_KG;
				case "oz": return kilograms / OUNCES_TO_KG;
				case "st": return kilograms / STONE_TO_KG;
				case "t":  return kilograms / TONNE_TO_KG;
				case "ton_us": return kilograms / US_TON_TO_KG;
				case "ton_uk": return kilograms / UK_TON_TO_KG;
				default:   return 0.0;
			}
		}

		/**
		 * Kilograms are the base unit, so this returns the stored value after toBaseUnit without
		 * any second conversion.
		 */
		class to_kilograms_Command extends baseCommand
		{
			@Override
			public String[] getParameterNames() {
				return new String[]{};
			}

			@Override
			public String[] getParameterTypes() {
				return new String[]{};
			}

			@Override
			public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
				return new ZPENumber(currentToBase());
			}

			@Override
			public String getName() {
				return "to_kilograms";
			}
		}
		class to_grams_Command extends baseCommand
		{
			@Override
			public String[] getParameterNames() {
				return new String[]{};
			}

			@Override
			public String[] getParameterTypes() {
				return new String[]{};
			}

			@Override
			public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
				return new ZPENumber(convertTo("g"));
			}

			@Override
			public String getName() {
				return "to_grams";
			}
		}
		class to_milligrams_Command extends baseCommand
		{
			@Override
			public String[] getParameterNames() {
				return new String[]{};
			}

			@Override
			public String[] getParameterTypes() {
				return new String[]{};
			}

			@Override
			public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
				return new ZPENumber(convertTo("mg"));
			}

			@Override
			public String getName() {
				return "to_milligrams";
			}
		}
		class to_micrograms_Command extends baseCommand
		{
			@Override
			public String[] getParameterNames() {
				return new String[]{};
			}

			@Override
			public String[] getParameterTypes() {
				return new String[]{};
			}

			@Override
			public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
				return new ZPENumber(convertTo("ug"));
			}

			@Override
			public String getName() {
				return "to_micrograms";
			}
		}

		class to_pounds_Command extends baseCommand
		{
			@Override
			public String[] getParameterNames() {
				return new String[]{};
			}

			@Override
			public String[] getParameterTypes() {
				return new String[]{};
			}

			@Override
			public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
				return new ZPENumber(convertTo("lb"));
			}

			@Override
			public String getName() {
				return "to_pounds";
			}
		}

		class to_ounces_Command extends baseCommand
		{
			@Override
			public String[] getParameterNames() {
				return new String[]{};
			}

			@Override
			public String[] getParameterTypes() {
				return new String[]{};
			}

			@Override
			public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
				return new ZPENumber(convertTo("oz"));
			}

			@Override
			public String getName() {
				return "to_ounces";
			}
		}

		class to_stone_Command extends baseCommand
		{
			@Override
			public String[] getParameterNames() {
				return new String[]{};
			}

			@Override
			public String[] getParameterTypes() {
				return new String[]{};
			}

			@Override
			public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
				return new ZPENumber(convertTo("st"));
			}

			@Override
			public String getName() {
				return "to_stone";
			}
		}

		class to_tonnes_Command extends baseCommand
		{
			@Override
			public String[] getParameterNames() {
				return new String[]{};
			}

			@Override
			public String[] getParameterTypes() {
				return new String[]{};
			}

			@Override
			public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
				return new ZPENumber(convertTo("t"));
			}

			@Override
			public String getName() {
				return "to_tonnes";
			}
		}

		class to_us_tons_Command extends baseCommand
		{
			@Override
			public String[] getParameterNames() {
				return new String[]{};
			}

			@Override
			public String[] getParameterTypes() {
				return new String[]{};
			}

			@Override
			public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
				return new ZPENumber(convertTo("ton_us"));
			}

			@Override
			public String getName() {
				return "to_us_tons";
			}
		}

		/**
		 * Converts to the long ton, so a stored 1016.0469088 kg reads back as 1.0 here and as 2240
		 * / 2000 = 1.12 through to_us_tons.
		 */
		class to_uk_tons_Command extends baseCommand
		{
			@Override
			public String[] getParameterNames() {
				return new String[]{};
			}

			@Override
			public String getName() {
				return "to_uk_tons";
			}

			@Override
			public String[] getParameterTypes() {
				return new String[]{};
			}

			@Override
			public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
				return new ZPENumber(convertTo("ton_uk"));
			}
		}
	}

	/**
	 * TEMPERATURE CONVERTER. BASE: kelvin (K)
	 */
	public static class TemperatureConverterObject extends AbstractUnitConverter
	{
		private static final long serialVersionUID = -6254945662973500054L;

		/**
		 * Registers three to_ targets, one for each scale getType understands.
		 */
		public TemperatureConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
			super(z, parent, "TemperatureConverter");
			addNativeMethod("to_celsius", new to_celsius_Command());
			addNativeMethod("to_fahrenheit", new to_fahrenheit_Command());
			addNativeMethod("to_kelvin", new to_kelvin_Command());
		}

		@Override
		protected String getType(String t) {
			if (t == null) return "";
			t = t.trim().toLowerCase();
			// allow °C style input by stripping the degree sign
			t = t.replace("\u00b0", "");
			// Spaces are removed after the degree sign is stripped, so "° F", "°f" and " F " all
			// reach the "f" case.
			t = t.replace(" ", "");

			// Matching happens after lowercasing, so "K" and "k" both mean kelvin and "C" and "c"
			// both mean Celsius.
			switch (t) {
				case "c":
				case "celsius":
					return "c";
				case "f":
				case "fahrenheit":
					return "f";
				case "k":
				case "kelvin":
					return "k";
				default:
					return "";
			}
		}

		@Override
		protected double toBaseUnit(String t, double v) {
			if (t == null || t.isEmpty()) return 0.0;

			// Temperature scales have offsets, so unlike the other converters this is not a single
			// factor. Example: 212 °F becomes (212 − 32) × 5/9 = 100, plus 273.15 = 373.15 K.
			switch (t) {
				case "k": return v;
				case "c": return v + 273.15;
				// The ratio uses double literals; with integer literals 5 / 9 would be 0 and every
				// Fahrenheit input would come out as 273.15 K.
				case "f": return (v - 32.0) * (5.0 / 9.0) + 273.15;
				default:  return 0.0;
			}
		}

		@Override
		protected double fromBaseUnit(String t, double kelvin) {
			if (t == null || t.isEmpty()) return 0.0;

			// Reverses the offsets: 373.15 K − 273.15 = 100 °C, and 100 × 9/5 + 32 = 212 °F, so a
			// Fahrenheit round trip returns the input up to rounding.
			switch (t) {
				case "k": return kelvin;
				case "c": return kelvin - 273.15;
				case "f": return (kelvin - 273.15) * (9.0 / 5.0) + 32.0;
				default:  return 0.0;
			}
		}

		/**
		 * The two scales meet at −40: set_value(−40, "F") stores a value whose base is 233.15 K,
		 * and this command returns −40.
		 */
		class to_celsius_Command extends baseCommand
		{
			@Override
			public String[] getParameterNames() {
				return new String[]{};
			}

			@Override
			public String[] getParameterTypes() {
				return new String[]{};
			}

			@Override
			public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
				return new ZPENumber(convertTo("c"));
			}

			@Override
			public String getName() {
				return "to_celsius";
			}
		}
		class to_fahrenheit_Command extends baseCommand
		{
			@Override
			public String[] getParameterNames() {
				return new String[]{};
			}

			@Override
			public String[] getParameterTypes() {
				return new String[]{};
			}

			@Override
			public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
				return new ZPENumber(convertTo("f"));
			}

			@Override
			public String getName() {
				return "to_fahrenheit";
			}
		}
		/**
		 * Kelvin is the base unit, so this returns currentToBase() without calling fromBaseUnit.
		 */
		class to_kelvin_Command extends baseCommand
		{
			@Override
			public String[] getParameterNames() {
				return new String[]{};
			}

			@Override
			public String[] getParameterTypes() {
				return new String[]{};
			}

			@Override
			public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
				return new ZPENumber(currentToBase());
			}

			@Override
			public String getName() {
				return "to_kelvin";
			}
		}
	}

	/**
	 * AREA UNIT CONVERTER. ATOMIC UNIT - SQUARE METRES
	 */
	public static class AreaConverterObject extends AbstractUnitConverter {
		private static final long serialVersionUID = -6254945662973500054L;

		// Base: square metres (m²)

		// Metric
		private static final double M2_PER_CM2 = 1.0e-4;
		private static final double M2_PER_MM2 = 1.0e-6;
		/**
		 * Metric factors are powers of ten: a square kilometre is (1000 m)² = 1e6 m², a hectare is
		 * 100 m × 100 m = 1e4 m² and an are is 10 m × 10 m = 100 m².
		 */
		private static final double M2_PER_KM2 = 1.0e6;
		private static final double M2_PER_HA  = 1.0e4;       // hectare
		private static final double M2_PER_ARE = 1.0e2;       // are (100 m²)

		// Imperial / customary
		// inch² → m²: (0.0254)^2 = 0.00064516
		private static final double M2_PER_IN2 = 0.00064516;
		// foot² → m²: (0.3048)^2 = 0.09290304
		private static final double M2_PER_FT2 = 0.09290304;
		// yard² → m²: (0.9144)^2 = 0.83612736
		private static final double M2_PER_YD2 = 0.83612736;
		// acre = 4840 yd²
		private static final double M2_PER_ACRE = 4046.8564224;
		// statute mile² → m²: (1609.344)^2
		private static final double M2_PER_MI2 = 2589988.110336;

		/**
		 * Registers eleven to_ targets, six metric and five customary, each naming a code that
		 * unitToM2 knows.
		 */
		public AreaConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
			super(z, parent, "AreaConverter");

			addNativeMethod("to_square_metres", new to_square_metres_Command());
			addNativeMethod("to_square_kilometres", new to_square_kilometres_Command());
			addNativeMethod("to_square_centimetres", new to_square_centimetres_Command());
			addNativeMethod("to_square_millimetres", new to_square_millimetres_Command());
			addNativeMethod("to_hectares", new to_hectares_Command());
			addNativeMethod("to_ares", new to_ares_Command());

			addNativeMethod("to_square_inches", new to_square_inches_Command());
			addNativeMethod("to_square_feet", new to_square_feet_Command());
			addNativeMethod("to_square_yards", new to_square_yards_Command());
			addNativeMethod("to_acres", new to_acres_Command());
			addNativeMethod("to_square_miles", new to_square_miles_Command());
		}

		/**
		 * One lookup table serves both directions: toBaseUnit multiplies by the returned factor
		 * and fromBaseUnit divides by it. 0.0 is the not-found marker, which works because no
		 * listed unit has a zero factor.
		 */
		private double unitToM2(String unit) {
			if (unit == null || unit.isEmpty()) return 0.0;
			switch (unit) {
				case "m2": return 1.0;
				case "cm2": return M2_PER_CM2;
				case "mm2": return M2_PER_MM2;
				case "km2": return M2_PER_KM2;
				case "ha":  return M2_PER_HA;
				case "a":   return M2_PER_ARE;
				case "in2": return M2_PER_IN2;
				case "ft2": return M2_PER_FT2;
				case "yd2": return M2_PER_YD2;
				case "acre": return M2_PER_ACRE;
				case "mi2":   return M2_PER_MI2;
				default: return 0.0;
			}
		}

		@Override
		protected String getType(String t) {
			if (t == null) return "";
			t = t.trim().toLowerCase();
			// normalise some common superscripts/forms
			t = t.replace("\u00b2", "2");
			// String.replace matches literally, not as a regular expression, so "^2" is replaced
			// as typed and "ft^2" becomes "ft2".
			t = t.replace("^2", "2");
			// Spaces are removed last, so "square metres" becomes "squaremetres" and "m ²" becomes
			// "m 2" and then "m2".
			t = t.replace(" ", "");

			// Spelled-out forms are listed only with a leading "square"; abbreviations such as
			// "sqm" or "sqft" are not listed and give the empty code.
			switch (t) {
				case "m2": case "squaremetre": case "squaremetres": case "squaremeter": case "squaremeters":
					return "m2";
				case "cm2": case "squarecentimetre": case "squarecentimetres": case "squarecentimeter": case "squarecentimeters":
					return "cm2";
				case "mm2": case "squaremillimetre": case "squaremillimetres": case "squaremillimeter": case "squaremillimeters":
					return "mm2";
				case "km2": case "squarekilometre": case "squarekilometres": case "squarekilometer": case "squarekilometers":
					return "km2";
				case "ha": case "hectare": case "hectares":
					return "ha";
				// A lone "a" means the are, 100 m².
				case "a": case "are": case "ares":
					return "a";
				case "in2": case "squareinch": case "squareinches":
					return "in2";
				case "ft2": case "squarefoot": case "squarefeet":
					return "ft2";
				case "yd2": case "squareyard": case "squareyards":
					return "yd2";
				case "acre": case "acres":
					return "acre";
				case "mi2": case "squaremile": case "squaremiles":
					return "mi2";
				default:
					return "";
			}
		}

		@Override
		protected double toBaseUnit(String t, double v) {
			// The zero check turns an unknown code into 0.0. Example: 1 acre × 4046.8564224 =
			// 4046.8564224 m².
			double f = unitToM2(t);
			return f == 0.0 ? 0.0 : v * f;
		}

		@Override
		protected double fromBaseUnit(String t, double m2) {
			// Here the check also keeps the division away from a zero factor, which would
			// otherwise produce Infinity or NaN. Example: 4046.8564224 m² / 10000 = 0.40468564224
			// ha.
			double f = unitToM2(t);
			return f == 0.0 ? 0.0 : m2 / f;
		}

		class to_square_metres_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			/**
			 * Square metres are the base unit, so the stored value is returned after toBaseUnit
			 * only.
			 */
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(currentToBase()); }
			@Override public String getName() { return "to_square_metres"; }
		}
		class to_square_kilometres_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("km2")); }
			@Override public String getName() { return "to_square_kilometres"; }
		}
		class to_square_centimetres_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("cm2")); }
			@Override public String getName() { return "to_square_centimetres"; }
		}
		class to_square_millimetres_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("mm2")); }
			@Override public String getName() { return "to_square_millimetres"; }
		}
		class to_hectares_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("ha")); }
			@Override public String getName() { return "to_hectares"; }
		}
		class to_ares_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("a")); }
			@Override public String getName() { return "to_ares"; }
		}
		class to_square_inches_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("in2")); }
			@Override public String getName() { return "to_square_inches"; }
		}
		class to_square_feet_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("ft2")); }
			@Override public String getName() { return "to_square_feet"; }
		}
		class to_square_yards_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("yd2")); }
			@Override public String getName() { return "to_square_yards"; }
		}
		class to_acres_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			/**
			 * 1 mi² is 2589988.110336 m², and 2589988.110336 / 4046.8564224 = 640 acres.
			 */
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("acre")); }
			@Override public String getName() { return "to_acres"; }
		}
		class to_square_miles_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("mi2")); }
			@Override public String getName() { return "to_square_miles"; }
		}
	}

	/**
	 * SPEED UNIT CONVERTER. BASE: metres per second (m/s)
	 */
	public static class SpeedConverterObject extends AbstractUnitConverter
	{
		private static final long serialVersionUID = -6254945662973500054L;

		private static final double MPS_PER_KPH = 0.2777777777777778;       // 1000 / 3600
		private static final double MPS_PER_MPH = 0.44704;                   // 1609.344 / 3600
		private static final double MPS_PER_KNOT = 0.5144444444444445;       // 1852 / 3600
		/**
		 * Feet per second uses the same foot-to-metre factor as the distance converter, 0.3048.
		 */
		private static final double MPS_PER_FPS  = 0.3048;                   // foot per second

		public SpeedConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
			super(z, parent, "SpeedConverter");

			addNativeMethod("to_metres_per_second", new to_metres_per_second_Command());
			addNativeMethod("to_kilometres_per_hour", new to_kilometres_per_hour_Command());
			addNativeMethod("to_miles_per_hour", new to_miles_per_hour_Command());
			addNativeMethod("to_knots", new to_knots_Command());
			addNativeMethod("to_feet_per_second", new to_feet_per_second_Command());
		}

		/**
		 * One factor table serves both directions, with 0.0 as the not-found marker in the same
		 * way as the area converter's table.
		 */
		private double unitToMps(String unit) {
			if (unit == null || unit.isEmpty()) return 0.0;
			switch (unit) {
				case "mps": return 1.0;
				case "kph": return MPS_PER_KPH;
				case "mph": return MPS_PER_MPH;
				case "kt":  return MPS_PER_KNOT;
				case "fps": return MPS_PER_FPS;
				default: return 0.0;
			}
		}

		@Override
		protected String getType(String t) {
			if (t == null) return "";
			t = t.trim().toLowerCase();
			// All spaces are removed before matching, so "km / h" becomes "km/h" and "metres per
			// second" becomes "metrespersecond".
			t = t.replace(" ", "");

			switch (t) {
				// Slash and exponent forms such as "m/s", "ms-1" and "ms^-1" are matched
				// literally; only spaces are stripped first.
				case "mps": case "m/s": case "ms-1": case "ms^-1":
				case "metrespersecond": case "meterspersecond":
					return "mps";
				case "kph": case "kmh": case "km/h":
				case "kilometresperhour": case "kilometersperhour":
					return "kph";
				case "mph": case "mi/h": case "milesperhour":
					return "mph";
				case "kt": case "knot": case "knots":
					return "kt";
				case "fps": case "ft/s": case "feetpersecond": case "footpersecond":
					return "fps";
				default: return "";
			}
		}

		@Override
		protected double toBaseUnit(String t, double v) {
			// 100 km/h × 0.2777777777777778 ≈ 27.7778 m/s, and fromBaseUnit("mph") then gives
			// 27.7778 / 0.44704 ≈ 62.137 mph.
			double f = unitToMps(t);
			return f == 0.0 ? 0.0 : v * f;
		}

		@Override
		protected double fromBaseUnit(String t, double mps) {
			// The zero check keeps an unknown target code from dividing by a zero factor.
			double f = unitToMps(t);
			return f == 0.0 ? 0.0 : mps / f;
		}

		class to_metres_per_second_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			/**
			 * Metres per second is the base unit, so no second conversion is needed.
			 */
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(currentToBase()); }
			@Override public String getName() { return "to_metres_per_second"; }
		}
		class to_kilometres_per_hour_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("kph")); }
			@Override public String getName() { return "to_kilometres_per_hour"; }
		}
		class to_miles_per_hour_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("mph")); }
			@Override public String getName() { return "to_miles_per_hour"; }
		}
		class to_knots_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			/**
			 * 10 m/s / 0.5144444444444445 ≈ 19.438 knots.
			 */
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("kt")); }
			@Override public String getName() { return "to_knots"; }
		}
		class to_feet_per_second_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("fps")); }
			@Override public String getName() { return "to_feet_per_second"; }
		}
	}

	/**
	 * VOLUME UNIT CONVERTER. BASE: litres (L). Also accepts m³.
	 */
	public static class VolumeConverterObject extends AbstractUnitConverter
	{
		private static final long serialVersionUID = -6254945662973500054L;

		/**
		 * Factors are litres per unit; cm³ and mL share the factor 1e-3 L, so converting between
		 * them leaves the number unchanged.
		 */
		private static final double L_PER_ML = 1.0e-3;
		private static final double L_PER_UL = 1.0e-6;
		private static final double L_PER_M3 = 1.0e3;
		private static final double L_PER_CM3 = 1.0e-3; // cm³ = millilitres

		// US customary
		private static final double L_PER_US_GAL   = 3.785411784;      // 231 in³
		/**
		 * The US quart, pint, cup and fluid ounce are derived from the gallon by dividing by 4, 8,
		 * 16 and 128, so 1 US gallon converts to 4, 8, 16 and 128 of them up to rounding; one cup
		 * is 3.785411784 / 16 = 0.2365882365 L.
		 */
		private static final double L_PER_US_QUART = L_PER_US_GAL / 4.0;
		private static final double L_PER_US_PINT  = L_PER_US_GAL / 8.0;
		private static final double L_PER_US_CUP    = L_PER_US_GAL / 16.0;
		private static final double L_PER_US_FLOZ  = L_PER_US_GAL / 128.0;

		// UK imperial
		private static final double L_PER_UK_GAL   = 4.54609;
		/**
		 * The UK pint is 4.54609 / 8 = 0.56826125 L, and the UK fluid ounce constant equals
		 * 4.54609 / 160, so 20 UK fluid ounces make one UK pint.
		 */
		private static final double L_PER_UK_PINT  = L_PER_UK_GAL / 8.0;
		private static final double L_PER_UK_FLOZ  = 0.0284130625;     // 1/160 UK gallon

		/**
		 * Adds thirteen to_ targets: five metric and eight US or UK customary.
		 */
		public VolumeConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
			super(z, parent, "VolumeConverter");

			// Metric
			addNativeMethod("to_litres", new to_litres_Command());
			addNativeMethod("to_millilitres", new to_millilitres_Command());
			addNativeMethod("to_microlitres", new to_microlitres_Command());
			addNativeMethod("to_cubic_metres", new to_cubic_metres_Command());
			addNativeMethod("to_cubic_centimetres", new to_cubic_centimetres_Command());

			// US and UK
			addNativeMethod("to_us_gallons", new to_us_gallons_Command());
			addNativeMethod("to_uk_gallons", new to_uk_gallons_Command());
			addNativeMethod("to_us_quarts", new to_us_quarts_Command());
			addNativeMethod("to_us_pints", new to_us_pints_Command());
			addNativeMethod("to_uk_pints", new to_uk_pints_Command());
			addNativeMethod("to_us_cups", new to_us_cups_Command());
			addNativeMethod("to_us_fluid_ounces", new to_us_fluid_ounces_Command());
			addNativeMethod("to_uk_fluid_ounces", new to_uk_fluid_ounces_Command());
		}

		/**
		 * Shared factor table for both directions, with 0.0 marking an unknown code.
		 */
		private double unitToL(String unit) {
			if (unit == null || unit.isEmpty()) return 0.0;
			switch (unit) {
				case "l":    return 1.0;
				case "ml":   return L_PER_ML;
				case "ul":   return L_PER_UL;
				case "m3":   return L_PER_M3;
				case "cm3":  return L_PER_CM3;
				case "usgal": return L_PER_US_GAL;
				case "ukgal": return L_PER_UK_GAL;
				case "usqt":  return L_PER_US_QUART;
				case "uspt":  return L_PER_US_PINT;
				case "ukpt":  return L_PER_UK_PINT;
				case "uscup": return L_PER_US_CUP;
				case "usfloz":return L_PER_US_FLOZ;
				case "ukfloz":return L_PER_UK_FLOZ;
				default:     return 0.0;
			}
		}

		@Override
		protected String getType(String t) {
			if (t == null) return "";
			// Lowercasing and space removal happen in one chain while parentheses and carets stay,
			// so "Gallon (US)" becomes "gallon(us)" and "m^3" is matched as written.
			t = t.trim().toLowerCase().replace(" ", "");

			switch (t) {
				// metric
				case "l": case "litre": case "litres": case "liter": case "liters": return "l";
				case "ml": case "millilitre": case "millilitres": case "milliliter": case "milliliters": return "ml";
				case "ul": case "\u00b5l": case "microlitre": case "microlitres": case "microliter": case "microliters": return "ul";
				case "m3": case "m^3": case "m\u00b3": case "cubicmetre": case "cubicmetres": case "cubicmeter": case "cubicmeters": return "m3";
				case "cm3": case "cm^3": case "cm\u00b3": case "cubiccentimetre": case "cubiccentimetres": case "cubiccentimeter": case "cubiccentimeters": return "cm3";
				case "cc": return "cm3";

				// US and UK customary
				case "usgal": case "usgallon": case "usgallons": case "gallon(us)": case "gallonus": return "usgal";
				case "ukgal": case "impgal": case "imperialgallon": case "imperialgallons": case "gallon(uk)": case "gallonimp": return "ukgal";
				// Unqualified "quart", "qt" and "cup" resolve to US units, while unqualified
				// "pint", "pt", "floz" and "fluid ounce" resolve to UK units; a bare "gallon" is
				// not listed and gives the empty code.
				case "quart": case "quarts": case "usquart": case "usquarts": case "qt": case "usqt": return "usqt";
				case "uspint": case "uspints": case "pt(us)": case "uspt": return "uspt";
				case "pint": case "pints": case "ukpint": case "ukpints": case "pt": case "ukpt": return "ukpt";
				case "cup": case "cups": case "uscup": return "uscup";
				case "usfloz": case "floz(us)": case "usfluidounce": case "usfluidounces": return "usfloz";
				case "ukfloz": case "impoz": case "floz": case "fluidounce": case "fluidounces": case "imperialfluidounce": case "imperialfluidounces": return "ukfloz";

				default: return "";
			}
		}

		@Override
		protected double toBaseUnit(String t, double v) {
			// 1 US gallon becomes 3.785411784 L, and fromBaseUnit("ukpt") then gives 3.785411784 /
			// 0.56826125 ≈ 6.661 UK pints.
			double f = unitToL(t);
			return f == 0.0 ? 0.0 : v * f;
		}

		@Override
		protected double fromBaseUnit(String t, double litres) {
			double f = unitToL(t);
			return f == 0.0 ? 0.0 : litres / f;
		}

		class to_litres_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			/**
			 * Litres are the base unit, so the stored value is returned after toBaseUnit only.
			 */
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(currentToBase()); }
			@Override public String getName() { return "to_litres"; }
		}
		class to_millilitres_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("ml")); }
			@Override public String getName() { return "to_millilitres"; }
		}
		class to_microlitres_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("ul")); }
			@Override public String getName() { return "to_microlitres"; }
		}
		class to_cubic_metres_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("m3")); }
			@Override public String getName() { return "to_cubic_metres"; }
		}
		class to_cubic_centimetres_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("cm3")); }
			@Override public String getName() { return "to_cubic_centimetres"; }
		}
		class to_us_gallons_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("usgal")); }
			@Override public String getName() { return "to_us_gallons"; }
		}
		class to_uk_gallons_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("ukgal")); }
			@Override public String getName() { return "to_uk_gallons"; }
		}
		class to_us_quarts_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("usqt")); }
			@Override public String getName() { return "to_us_quarts"; }
		}
		class to_us_pints_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("uspt")); }
			@Override public String getName() { return "to_us_pints"; }
		}
		class to_uk_pints_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("ukpt")); }
			@Override public String getName() { return "to_uk_pints"; }
		}
		class to_us_cups_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("uscup")); }
			@Override public String getName() { return "to_us_cups"; }
		}
		class to_us_fluid_ounces_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("usfloz")); }
			@Override public String getName() { return "to_us_fluid_ounces"; }
		}
		class to_uk_fluid_ounces_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("ukfloz")); }
			@Override public String getName() { return "to_uk_fluid_ounces"; }
		}
	}

	/**
	 * ENERGY UNIT CONVERTER. BASE: joules (J)
	 */
	public static class EnergyConverterObject extends AbstractUnitConverter
	{
		private static final long serialVersionUID = -6254945662973500054L;

		/**
		 * Factors are joules per unit; watt-hours come from 1 W × 3600 s, and the kilocalorie
		 * constant is exactly 1000 times the calorie constant.
		 */
		private static final double J_PER_KJ = 1.0e3;
		private static final double J_PER_MJ = 1.0e6;
		private static final double J_PER_WH = 3600.0;           // 1 W·s = 1 J; 1 Wh = 3600 W·s
		private static final double J_PER_KWH = 3.6e6;           // 1 kWh = 3,600,000 J
		private static final double J_PER_CAL = 4.184;           // thermochemical calorie
		private static final double J_PER_KCAL = 4184.0;         // food/large calorie
		/**
		 * The electron-volt factor is tiny, so everyday energies become very large numbers in eV:
		 * 1 J / 1.602176634e-19 ≈ 6.2415e18 eV, well within double range.
		 */
		private static final double J_PER_EV = 1.602176634e-19;  // exact

		public EnergyConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
			super(z, parent, "EnergyConverter");

			addNativeMethod("to_joules", new to_joules_Command());
			addNativeMethod("to_kilojoules", new to_kilojoules_Command());
			addNativeMethod("to_megajoules", new to_megajoules_Command());
			addNativeMethod("to_watt_hours", new to_watt_hours_Command());
			addNativeMethod("to_kilowatt_hours", new to_kilowatt_hours_Command());
			addNativeMethod("to_calories", new to_calories_Command());
			addNativeMethod("to_kilocalories", new to_kilocalories_Command());
			addNativeMethod("to_electron_volts", new to_electron_volts_Command());
		}

		private double unitToJ(String unit) {
			if (unit == null || unit.isEmpty()) return 0.0;
			switch (unit) {
				case "j":   return 1.0;
				case "kj":  return J_PER_KJ;
				case "mj":  return J_PER_MJ;
				case "wh":  return J_PER_WH;
				case "kwh": return J_PER_KWH;
				case "cal": return J_PER_CAL;
				case "kcal":return J_PER_KCAL;
				case "ev":  return J_PER_EV;
				default:    return 0.0;
			}
		}

		@Override
		protected String getType(String t) {
			if (t == null) return "";
			// Spaces are removed, so "watt hour" reaches the same case as "watthour"; hyphens are
			// kept, which is why the hyphenated spellings are listed separately.
			t = t.trim().toLowerCase().replace(" ", "");
			switch (t) {
				case "j": case "joule": case "joules": return "j";
				case "kj": case "kilojoule": case "kilojoules": return "kj";
				case "mj": case "megajoule": case "megajoules": return "mj";
				case "wh": case "watthour": case "watthours": case "watt-hour": case "watt-hours": return "wh";
				case "kwh": case "kilowatthour": case "kilowatthours": case "kilowatt-hour": case "kilowatt-hours": return "kwh";
				case "cal": case "calorie": case "calories": return "cal";     // thermochemical
				// Lowercasing makes "Calorie" and "calorie" identical, so both mean the 4.184 J
				// unit; the kilocalorie needs "kcal", "kilocalorie", "calorie(large)" or
				// "foodcalorie".
				case "kcal": case "kilocalorie": case "kilocalories": case "calorie(large)": case "foodcalorie": return "kcal";
				case "ev": case "electronvolt": case "electronvolts": return "ev";
				default: return "";
			}
		}

		@Override
		protected double toBaseUnit(String t, double v) {
			// 1 kWh becomes 3.6e6 J, and fromBaseUnit("kcal") then gives 3.6e6 / 4184 ≈ 860.42
			// kcal.
			double f = unitToJ(t);
			return f == 0.0 ? 0.0 : v * f;
		}

		@Override
		protected double fromBaseUnit(String t, double joules) {
			double f = unitToJ(t);
			return f == 0.0 ? 0.0 : joules / f;
		}

		class to_joules_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			/**
			 * Joules are the base unit, so no second conversion is needed.
			 */
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(currentToBase()); }
			@Override public String getName() { return "to_joules"; }
		}
		class to_kilojoules_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("kj")); }
			@Override public String getName() { return "to_kilojoules"; }
		}
		class to_megajoules_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("mj")); }
			@Override public String getName() { return "to_megajoules"; }
		}
		class to_watt_hours_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("wh")); }
			@Override public String getName() { return "to_watt_hours"; }
		}
		class to_kilowatt_hours_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("kwh")); }
			@Override public String getName() { return "to_kilowatt_hours"; }
		}

		class to_calories_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("cal")); }
			@Override public String getName() { return "to_calories"; }
		}
		class to_kilocalories_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("kcal")); }
			@Override public String getName() { return "to_kilocalories"; }
		}
		class to_electron_volts_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("ev")); }
			@Override public String getName() { return "to_electron_volts"; }
		}
	}

	/**
	 * TIME UNIT CONVERTER. BASE: seconds (s)
	 */
	public static class TimeConverterObject extends AbstractUnitConverter
	{
		private static final long serialVersionUID = -6254945662973500054L;

		// Common human units:
		private static final double S_PER_MS  = 1.0e-3;
		private static final double S_PER_US  = 1.0e-6;
		private static final double S_PER_NS  = 1.0e-9;
		private static final double S_PER_MIN = 60.0;
		private static final double S_PER_HOUR = 3600.0;
		/**
		 * A day is fixed at 86400 s and a week at 7 × 86400 = 604800 s; no calendar or
		 * daylight-saving rules are applied.
		 */
		private static final double S_PER_DAY = 86400.0;       // 24h
		private static final double S_PER_WEEK = 604800.0;     // 7d

		/**
		 * Adds eight to_ targets from nanoseconds up to weeks.
		 */
		public TimeConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
			super(z, parent, "TimeConverter");

			addNativeMethod("to_seconds", new to_seconds_Command());
			addNativeMethod("to_milliseconds", new to_milliseconds_Command());
			addNativeMethod("to_microseconds", new to_microseconds_Command());
			addNativeMethod("to_nanoseconds", new to_nanoseconds_Command());
			addNativeMethod("to_minutes", new to_minutes_Command());
			addNativeMethod("to_hours", new to_hours_Command());
			addNativeMethod("to_days", new to_days_Command());
			addNativeMethod("to_weeks", new to_weeks_Command());
		}

		/**
		 * Shared factor table for both directions, with 0.0 marking an unknown code.
		 */
		private double unitToSeconds(String unit) {
			if (unit == null || unit.isEmpty()) return 0.0;
			switch (unit) {
				case "s":    return 1.0;
				case "ms":   return S_PER_MS;
				case "us":   return S_PER_US;
				case "ns":   return S_PER_NS;
				case "min":  return S_PER_MIN;
				case "h":    return S_PER_HOUR;
				case "d":    return S_PER_DAY;
				case "w":    return S_PER_WEEK;
				default:     return 0.0;
			}
		}

		@Override
		protected String getType(String t) {
			if (t == null) return "";
			// A bare "m" is not listed, so minutes must be given as "min", "mins", "minute" or
			// "minutes", and "ms" always means milliseconds.
			t = t.trim().toLowerCase().replace(" ", "");

			switch (t) {
				case "s": case "sec": case "secs": case "second": case "seconds": return "s";
				case "ms": case "millisecond": case "milliseconds": return "ms";
				case "us": case "\u00b5s": case "microsecond": case "microseconds": return "us";
				case "ns": case "nanosecond": case "nanoseconds": return "ns";
				case "min": case "mins": case "minute": case "minutes": return "min";
				case "h": case "hr": case "hrs": case "hour": case "hours": return "h";
				case "d": case "day": case "days": return "d";
				case "w": case "wk": case "wks": case "week": case "weeks": return "w";
				default: return "";
			}
		}

		@Override
		protected double toBaseUnit(String t, double v) {
			// 90 min × 60 = 5400 s, and fromBaseUnit("h") then gives 5400 / 3600 = 1.5 h.
			double f = unitToSeconds(t);
			return f == 0.0 ? 0.0 : v * f;
		}

		@Override
		protected double fromBaseUnit(String t, double seconds) {
			double f = unitToSeconds(t);
			return f == 0.0 ? 0.0 : seconds / f;
		}

		class to_seconds_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			/**
			 * Seconds are the base unit, so the stored value is returned after toBaseUnit only.
			 */
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(currentToBase()); }
			@Override public String getName() { return "to_seconds"; }
		}
		class to_milliseconds_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("ms")); }
			@Override public String getName() { return "to_milliseconds"; }
		}
		class to_microseconds_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("us")); }
			@Override public String getName() { return "to_microseconds"; }
		}
		class to_nanoseconds_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("ns")); }
			@Override public String getName() { return "to_nanoseconds"; }
		}
		class to_minutes_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("min")); }
			@Override public String getName() { return "to_minutes"; }
		}
		class to_hours_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("h")); }
			@Override public String getName() { return "to_hours"; }
		}
		class to_days_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("d")); }
			@Override public String getName() { return "to_days"; }
		}
		class to_weeks_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("w")); }
			@Override public String getName() { return "to_weeks"; }
		}
	}

	/**
	 * DATA SIZE CONVERTER. BASE: bytes (B)
	 */
	public static class DataSizeConverterObject extends AbstractUnitConverter {
		private static final long serialVersionUID = -6254945662973500054L;

		// SI (powers of 1000)
		private static final double B_PER_B  = 1.0;
		/**
		 * SI factors are powers of 1000, so one kilobyte here is 1000 bytes and one terabyte 1e12
		 * bytes.
		 */
		private static final double B_PER_KB = 1.0e3;
		private static final double B_PER_MB = 1.0e6;
		private static final double B_PER_GB = 1.0e9;
		private static final double B_PER_TB = 1.0e12;

		// IEC (powers of 1024)
		private static final double B_PER_KIB = 1024.0;
		/**
		 * IEC factors are powers of 1024 built as products, so 1 MiB = 1,048,576 bytes and 1 TiB =
		 * 1,099,511,627,776 bytes; these are powers of two and so are held exactly as doubles.
		 */
		private static final double B_PER_MIB = 1024.0 * 1024.0;
		private static final double B_PER_GIB = 1024.0 * 1024.0 * 1024.0;
		private static final double B_PER_TIB = 1024.0 * 1024.0 * 1024.0 * 1024.0;

		public DataSizeConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
			super(z, parent, "DataSizeConverter");

			addNativeMethod("to_bytes", new to_bytes_Command());
			addNativeMethod("to_kilobytes", new to_kilobytes_Command());
			addNativeMethod("to_megabytes", new to_megabytes_Command());
			addNativeMethod("to_gigabytes", new to_gigabytes_Command());
			addNativeMethod("to_terabytes", new to_terabytes_Command());

			addNativeMethod("to_kibibytes", new to_kibibytes_Command());
			addNativeMethod("to_mebibytes", new to_mebibytes_Command());
			addNativeMethod("to_gibibytes", new to_gibibytes_Command());
			addNativeMethod("to_tebibytes", new to_tebibytes_Command());
		}

		/**
		 * Shared factor table for both directions, with 0.0 marking an unknown code.
		 */
		private double unitToB(String u) {
			if (u == null || u.isEmpty()) return 0.0;
			switch (u) {
				case "b": return B_PER_B;
				case "kb": return B_PER_KB;
				case "mb": return B_PER_MB;
				case "gb": return B_PER_GB;
				case "tb": return B_PER_TB;
				case "kib": return B_PER_KIB;
				case "mib": return B_PER_MIB;
				case "gib": return B_PER_GIB;
				case "tib": return B_PER_TIB;
				default: return 0.0;
			}
		}

		@Override
		protected String getType(String t) {
			if (t == null) return "";
			// Lowercasing makes "MB", "Mb" and "mb" identical and "B" equal to "b", so every unit
			// here is read as bytes; no bit unit is listed.
			t = t.trim().toLowerCase().replace(" ", "");

			switch (t) {
				// SI (decimal, 1000^n)
				case "b": case "byte": case "bytes": return "b";
				case "kb": case "kilobyte": case "kilobytes": return "kb";
				case "mb": case "megabyte": case "megabytes": return "mb";
				case "gb": case "gigabyte": case "gigabytes": return "gb";
				case "tb": case "terabyte": case "terabytes": return "tb";

				// IEC (binary, 1024^n)
				case "kib": case "kibibyte": case "kibibytes": return "kib";
				case "mib": case "mebibyte": case "mebibytes": return "mib";
				case "gib": case "gibibyte": case "gibibytes": return "gib";
				case "tib": case "tebibyte": case "tebibytes": return "tib";

				default: return "";
			}
		}

		@Override
		protected double toBaseUnit(String t, double v) {
			// 1 GiB becomes 1,073,741,824 bytes, and fromBaseUnit("gb") then gives 1.073741824 GB.
			double f = unitToB(t);
			return f == 0.0 ? 0.0 : v * f;
		}

		@Override
		protected double fromBaseUnit(String t, double bytes) {
			double f = unitToB(t);
			return f == 0.0 ? 0.0 : bytes / f;
		}

		class to_bytes_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			/**
			 * Bytes are the base unit, so no second conversion is needed.
			 */
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(currentToBase()); }
			@Override public String getName() { return "to_bytes"; }
		}

		class to_kilobytes_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("kb")); }
			@Override public String getName() { return "to_kilobytes"; }
		}

		class to_megabytes_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("mb")); }
			@Override public String getName() { return "to_megabytes"; }
		}

		class to_gigabytes_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("gb")); }
			@Override public String getName() { return "to_gigabytes"; }
		}

		class to_terabytes_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("tb")); }
			@Override public String getName() { return "to_terabytes"; }
		}

		class to_kibibytes_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("kib")); }
			@Override public String getName() { return "to_kibibytes"; }
		}

		class to_mebibytes_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("mib")); }
			@Override public String getName() { return "to_mebibytes"; }
		}

		class to_gibibytes_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("gib")); }
			@Override public String getName() { return "to_gibibytes"; }
		}

		class to_tebibytes_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("tib")); }
			@Override public String getName() { return "to_tebibytes"; }
		}
	}

	/**
	 * PRESSURE CONVERTER. BASE: pascals (Pa)
	 */
	public static class PressureConverterObject extends AbstractUnitConverter {
		private static final long serialVersionUID = -6254945662973500054L;

		// Base: Pa
		private static final double PA_PER_KPA   = 1_000.0;
		/**
		 * Factors are pascals per unit; the underscores in these literals are only digit
		 * separators.
		 */
		private static final double PA_PER_MPA   = 1_000_000.0;
		private static final double PA_PER_BAR   = 100_000.0;
		private static final double PA_PER_MBAR  = 100.0;
		private static final double PA_PER_PSI   = 6894.757293168361; // psi (lbf/in²)
		private static final double PA_PER_ATM   = 101_325.0;
		/**
		 * The torr factor is 101325 / 760, so one standard atmosphere converts to 101325 /
		 * 133.32236842105263 = 760 torr.
		 */
		private static final double PA_PER_TORR  = 133.32236842105263; // mmHg (torr)

		public PressureConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
			super(z, parent, "PressureConverter");

			addNativeMethod("to_pascals", new to_pascals_Command());
			addNativeMethod("to_kilopascals", new to_kilopascals_Command());
			addNativeMethod("to_megapascals", new to_megapascals_Command());
			addNativeMethod("to_bar", new to_bar_Command());
			addNativeMethod("to_millibar", new to_millibar_Command());
			addNativeMethod("to_psi", new to_psi_Command());
			addNativeMethod("to_atmospheres", new to_atmospheres_Command());
			addNativeMethod("to_torr", new to_torr_Command());
		}

		/**
		 * Shared factor table for both directions, with 0.0 marking an unknown code.
		 */
		private double unitToPa(String u) {
			if (u == null || u.isEmpty()) return 0.0;
			switch (u) {
				case "pa": return 1.0;
				case "kpa": return PA_PER_KPA;
				case "mpa": return PA_PER_MPA;
				case "bar": return PA_PER_BAR;
				case "mbar": return PA_PER_MBAR;
				case "psi": return PA_PER_PSI;
				case "atm": return PA_PER_ATM;
				case "torr": return PA_PER_TORR; // mmHg
				default: return 0.0;
			}
		}

		@Override
		protected String getType(String t) {
			if (t == null) return "";
			t = t.trim().toLowerCase().replace(" ", "");
			switch (t) {
				case "pa": case "pascal": case "pascals": return "pa";
				case "kpa": case "kilopascal": case "kilopascals": return "kpa";
				case "mpa": case "megapascal": case "megapascals": return "mpa";
				case "bar": case "bars": return "bar";
				case "mbar": case "millibar": case "millibars": case "hpa": return "mbar"; // hPa == mbar
				case "psi": return "psi";
				case "atm": case "atmosphere": case "atmospheres": return "atm";
				// Torr and millimetres of mercury share one code and therefore one factor.
				case "torr": case "mmhg": return "torr";
				default: return "";
			}
		}

		@Override
		protected double toBaseUnit(String t, double v) {
			// 1 atm becomes 101325 Pa, and fromBaseUnit("psi") then gives 101325 /
			// 6894.757293168361 ≈ 14.696 psi.
			double f = unitToPa(t);
			return f == 0.0 ? 0.0 : v * f;
		}

		@Override
		protected double fromBaseUnit(String t, double pascals) {
			double f = unitToPa(t);
			return f == 0.0 ? 0.0 : pascals / f;
		}

		class to_pascals_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			/**
			 * Pascals are the base unit, so no second conversion is needed.
			 */
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(currentToBase()); }
			@Override public String getName() { return "to_pascals"; }
		}

		class to_kilopascals_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("kpa")); }
			@Override public String getName() { return "to_kilopascals"; }
		}

		class to_megapascals_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("mpa")); }
			@Override public String getName() { return "to_megapascals"; }
		}

		class to_bar_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("bar")); }
			@Override public String getName() { return "to_bar"; }
		}

		class to_millibar_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("mbar")); }
			@Override public String getName() { return "to_millibar"; }
		}

		class to_psi_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("psi")); }
			@Override public String getName() { return "to_psi"; }
		}

		class to_atmospheres_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("atm")); }
			@Override public String getName() { return "to_atmospheres"; }
		}

		class to_torr_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("torr")); }
			@Override public String getName() { return "to_torr"; }
		}
	}

	/**
	 * POWER CONVERTER. BASE: watts (W)
	 */
	public static class PowerConverterObject extends AbstractUnitConverter
	{
		private static final long serialVersionUID = -6254945662973500054L;

		// Base: W
		private static final double W_PER_KW = 1_000.0;
		private static final double W_PER_MW = 1_000_000.0;
		private static final double W_PER_HP_MECH   = 745.6998715822702;   // mechanical horsepower (33000 ft·lbf/min)
		private static final double W_PER_HP_METRIC = 735.49875;            // metric horsepower (PS)

		/**
		 * Adds five to_ targets: watts, kilowatts, megawatts and the two horsepower variants.
		 */
		public PowerConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
			super(z, parent, "PowerConverter");

			addNativeMethod("to_watts", new to_watts_Command());
			addNativeMethod("to_kilowatts", new to_kilowatts_Command());
			addNativeMethod("to_megawatts", new to_megawatts_Command());
			addNativeMethod("to_horsepower", new to_horsepower_Command());              // mechanical
			addNativeMethod("to_metric_horsepower", new to_metric_horsepower_Command());// PS
		}

		/**
		 * Shared factor table for both directions; because input is lowercased, "mw" means
		 * megawatts and no milliwatt code exists.
		 */
		private double unitToW(String u) {
			if (u == null || u.isEmpty()) return 0.0;
			switch (u) {
				case "w": return 1.0;
				case "kw": return W_PER_KW;
				case "mw": return W_PER_MW;
				case "hp": return W_PER_HP_MECH;     // mechanical hp
				case "ps": return W_PER_HP_METRIC;   // metric hp (Pferdestärke)
				default: return 0.0;
			}
		}

		@Override
		protected String getType(String t) {
			if (t == null) return "";
			t = t.trim().toLowerCase().replace(" ", "");
			switch (t) {
				case "w": case "watt": case "watts": return "w";
				case "kw": case "kilowatt": case "kilowatts": return "kw";
				case "mw": case "megawatt": case "megawatts": return "mw";
				case "hp": case "horsepower": return "hp"; // mechanical
				// Metric horsepower accepts "ps", "metric_hp", "metrichorsepower" and the
				// unaccented "pferdestarke"; the accented spelling is not listed.
				case "ps": case "metric_hp": case "metrichorsepower": case "pferdestarke": return "ps";
				default: return "";
			}
		}

		@Override protected double toBaseUnit(String t, double v) {
			// 1 hp becomes 745.6998715822702 W, and fromBaseUnit("ps") then gives
			// 745.6998715822702 / 735.49875 ≈ 1.0139 metric horsepower.
			double f = unitToW(t);
			return f == 0.0 ? 0.0 : v * f;
		}

		@Override protected double fromBaseUnit(String t, double watts) {
			double f = unitToW(t);
			return f == 0.0 ? 0.0 : watts / f;
		}

		class to_watts_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			/**
			 * Watts are the base unit, so no second conversion is needed.
			 */
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(currentToBase()); }
			@Override public String getName() { return "to_watts"; }
		}

		class to_kilowatts_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("kw")); }
			@Override public String getName() { return "to_kilowatts"; }
		}

		class to_megawatts_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("mw")); }
			@Override public String getName() { return "to_megawatts"; }
		}

		class to_horsepower_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("hp"));} // mechanical
			@Override public String getName() { return "to_horsepower"; }
		}

		class to_metric_horsepower_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("ps")); } // metric hp
			@Override public String getName() { return "to_metric_horsepower"; }
		}
	}

	/**
	 * ANGLE CONVERTER. BASE: radians (rad)
	 */
	public static class AngleConverterObject extends AbstractUnitConverter
	{
		private static final long serialVersionUID = -6254945662973500054L;

		// Base: rad
		private static final double RAD_PER_DEG = Math.PI / 180.0;
		/**
		 * Factors are radians per unit: one degree is π/180 rad and one revolution is 2π rad.
		 */
		private static final double RAD_PER_REV = 2.0 * Math.PI;

		/**
		 * Adds three to_ targets: radians, degrees and revolutions.
		 */
		public AngleConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
			super(z, parent, "AngleConverter");

			addNativeMethod("to_radians", new to_radians_Command());
			addNativeMethod("to_degrees", new to_degrees_Command());
			addNativeMethod("to_revolutions", new to_revolutions_Command());
		}

		private double unitToRad(String u) {
			if (u == null || u.isEmpty()) return 0.0;
			switch (u) {
				case "rad": return 1.0;
				case "deg": return RAD_PER_DEG;
				case "rev": return RAD_PER_REV;
				default: return 0.0;
			}
		}

		@Override
		protected String getType(String t) {
			if (t == null) return "";
			t = t.trim().toLowerCase().replace(" ", "");
			// The degree sign is replaced by "deg" after spaces are removed, so "°" on its own
			// reaches the same case as "deg".
			t = t.replace("\u00b0", "deg");
			switch (t) {
				case "rad": case "radian": case "radians": return "rad";
				case "deg": case "degree": case "degrees": return "deg";
				case "rev": case "revolution": case "revolutions": case "turn": case "turns": return "rev";
				default: return "";
			}
		}

		@Override protected double toBaseUnit(String t, double v) {
			// 180 deg × π/180 = π rad, and fromBaseUnit("rev") then gives π / 2π = 0.5
			// revolutions.
			double f = unitToRad(t);
			return f == 0.0 ? 0.0 : v * f;
		}

		@Override protected double fromBaseUnit(String t, double rad) {
			double f = unitToRad(t);
			return f == 0.0 ? 0.0 : rad / f;
		}

		class to_radians_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			/**
			 * Radians are the base unit, so no second conversion is needed.
			 */
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(currentToBase()); }
			@Override public String getName() { return "to_radians"; }
		}

		class to_degrees_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("deg")); }
			@Override public String getName() { return "to_degrees"; }
		}

		class to_revolutions_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber(convertTo("rev")); }
			@Override public String getName() { return "to_revolutions"; }
		}
	}


	/**
	 * FREQUENCY CONVERTER. BASE: hertz (Hz)
	 */
	public static class FrequencyConverterObject extends ZPEStructure
	{
		private static final long serialVersionUID = -6254945662973500054L;

		/**
		 * The frequency converter itself, returned from its own set_value so scripts receive the
		 * converter rather than the command.
		 */
		private final FrequencyConverterObject _this = this;

		/**
		 * Private copies of the stored value and canonical code, handled the same way as the
		 * shared converter fields: 0.0 and the empty code until set_value runs.
		 */
		private double _value = 0.0;
		private String _type  = "";

		/**
		 * Registers set_value itself, since this class does not inherit it, and then seven to_
		 * targets.
		 */
		public FrequencyConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
			super(z, parent, "FrequencyConverter");

			addNativeMethod("set_value", new set_value_Command());
			addNativeMethod("to_hz", new to_hz_Command());
			addNativeMethod("to_khz", new to_khz_Command());
			addNativeMethod("to_mhz", new to_mhz_Command());
			addNativeMethod("to_ghz", new to_ghz_Command());
			addNativeMethod("to_thz", new to_thz_Command());
			addNativeMethod("to_rpm", new to_rpm_Command());
			addNativeMethod("to_rad_per_sec", new to_rad_per_sec_Command());
		}

		/**
		 * Converts straight to hertz with inline factors rather than a factor table; an empty or
		 * unknown code gives 0.0.
		 */
		private double toHz(String t, double v) {
			if (t == null || t.isEmpty()) return 0.0;
			switch (t) {
				case "hz": return v;
				case "khz": return v * 1.0e3;
				case "mhz": return v * 1.0e6;
				case "ghz": return v * 1.0e9;
				case "thz": return v * 1.0e12;
				// rpm divides by 60 and rad/s by 2π: 3000 rpm becomes 50 Hz, and fromHz("rad")
				// then gives 50 × 2π ≈ 314.159 rad/s.
				case "rpm": return v / 60.0;               // rev/min -> Hz
				case "rad": return v / (2.0 * Math.PI);    // rad/s -> Hz
				default: return 0.0;
			}
		}

		/**
		 * Reverses each toHz case, so a round trip through hertz returns the input up to rounding.
		 */
		private double fromHz(String t, double hz) {
			if (t == null || t.isEmpty()) return 0.0;
			switch (t) {
				case "hz": return hz;
				case "khz": return hz / 1.0e3;
				case "mhz": return hz / 1.0e6;
				case "ghz": return hz / 1.0e9;
				case "thz": return hz / 1.0e12;
				case "rpm": return hz * 60.0;
				case "rad": return hz * (2.0 * Math.PI);
				default: return 0.0;
			}
		}

		/**
		 * The code "rad" here means radians per second; it is only a key inside this class and is
		 * separate from the angle converter's "rad".
		 */
		private String getType(String t) {
			if (t == null) return "";
			t = t.trim().toLowerCase().replace(" ", "");
			switch (t) {
				case "hz": case "hertz": return "hz";
				case "khz": case "kilohz": case "kilohertz": return "khz";
				case "mhz": case "megahz": case "megahertz": return "mhz";
				case "ghz": case "gigahz": case "gigahertz": return "ghz";
				case "thz": case "terahz": case "terahertz": return "thz";
				case "rpm": case "rev/min": case "revs/min": case "revpermin": case "revolutionsperminute": return "rpm";
				case "rad/s":case "rads": case "radianspersecond": case "radpersec": return "rad";
				default: return "";
			}
		}

		/**
		 * Inherits the "value" and "type" parameter names and their number and string types from
		 * baseCommand, overriding only run and getName.
		 */
		class set_value_Command extends baseCommand
		{
			@Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent)
			{
				// Same order as the shared set_value: the number is parsed first, then the unit is
				// normalised, and both fields are replaced on every call.
				_value = HelperFunctions.stringToDouble( parameters.get("value").toString() );
				_type = getType( parameters.get("type").toString() );
				return _this;
			}
			@Override public String getName() { return "set_value"; }
		}
		class to_hz_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			/**
			 * Hertz is the base, so the stored pair is converted once with toHz and returned
			 * without fromHz.
			 */
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber( toHz(_type, _value) ); }
			@Override public String getName() { return "to_hz"; }
		}
		class to_khz_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber( fromHz("khz", toHz(_type, _value)) ); }
			@Override public String getName() { return "to_khz"; }
		}
		class to_mhz_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber( fromHz("mhz", toHz(_type, _value)) ); }
			@Override public String getName() { return "to_mhz"; }
		}
		class to_ghz_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			/**
			 * The other targets chain toHz and fromHz with a fixed canonical code: a stored 2400
			 * MHz becomes 2.4e9 Hz and then 2.4 GHz.
			 */
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber( fromHz("ghz", toHz(_type, _value)) ); }
			@Override public String getName() { return "to_ghz"; }
		}
		class to_thz_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber( fromHz("thz", toHz(_type, _value)) ); }
			@Override public String getName() { return "to_thz"; }
		}
		class to_rpm_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber( fromHz("rpm", toHz(_type, _value)) ); }
			@Override public String getName() { return "to_rpm"; }
		}
		class to_rad_per_sec_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return new ZPENumber( fromHz("rad", toHz(_type, _value)) ); }
			@Override public String getName() { return "to_rad_per_sec"; }
		}
	}

	/**
	 * FUEL ECONOMY CONVERTER. BASE: litres per 100 kilometres (L/100 km)
	 */
	public static class FuelEconomyConverterObject extends ZPEStructure
	{
		private static final long serialVersionUID = -6254945662973500054L;

		// constants
		private static final double KM_PER_MILE = 1.609344;          // exact
		private static final double L_PER_IMP_GAL = 4.54609;        // UK gallon (exact)
		private static final double L_PER_US_GAL  = 3.785411784;    // US gallon (exact)

		/**
		 * The fuel converter itself, returned from its own set_value so the script can keep
		 * working with it.
		 */
		private final FuelEconomyConverterObject _this = this;

		/**
		 * Private stored value and canonical code, 0.0 and empty until set_value runs; every to_
		 * command reads them through out.
		 */
		private double _value = 0.0;
		private String _type  = "";

		/**
		 * Registers its own set_value and five to_ targets, one for each code getType can return.
		 */
		public FuelEconomyConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
			super(z, parent, "FuelEconomyConverter");

			addNativeMethod("set_value", new set_value_Command());
			addNativeMethod("to_l_per_100km", new to_l_per_100km_Command());
			addNativeMethod("to_km_per_litre",new to_km_per_litre_Command());
			addNativeMethod("to_miles_per_litre",new to_miles_per_litre_Command());
			addNativeMethod("to_mpg_uk", new to_mpg_uk_Command());
			addNativeMethod("to_mpg_us", new to_mpg_us_Command());
		}

		// convert: value in given type -> base L/100km
		private double toLPer100Km(String t, double v) {
			// Consumption (L/100 km) and distance per volume (km/L, mi/L, mpg) are reciprocals of
			// each other, so every non-base case divides a constant by v rather than multiplying.
			// A zero input returns 0.0 before the division, since 100.0 / 0 would otherwise give
			// Infinity.
			if (t == null || t.isEmpty()) return 0.0;
			switch (t) {
				case "l/100km": return v;                      // base
				// km/L and L/100 km are related by 100 / x in both directions: 20 km/L becomes 100
				// / 20 = 5 L/100 km.
				case "km/l": if (v == 0) return 0.0; return 100.0 / v;     // litres per 100 km from km/L
				case "mi/l": if (v == 0) return 0.0;                // miles per litre -> km per litre

					// Miles per litre is first turned into kilometres per litre and then inverted:
					// 10 mi/L × 1.609344 = 16.09344 km/L, and 100 / 16.09344 ≈ 6.2137 L/100 km.
					double kmPerL = v * KM_PER_MILE;
					return 100.0 / kmPerL;
				case "mpg_uk":                                    // miles per imperial gallon
					if (v == 0) return 0.0;
					// mpg_uk -> L/100km = 100 * (L_per_gal / (v * KM_PER_MILE))
					// simplify: L/100km = (L_per_gal * 100) / (v * KM_PER_MILE)
					return (L_PER_IMP_GAL * 100.0) / (v * KM_PER_MILE);
				case "mpg_us":                                    // miles per US gallon
					if (v == 0) return 0.0;
					// 40 mpg US gives 378.5411784 / (40 × 1.609344) = 378.5411784 / 64.37376 ≈
					// 5.880 L/100 km.
					return (L_PER_US_GAL * 100.0) / (v * KM_PER_MILE);
				default: return 0.0;
			}
		}

		// convert: base L/100km -> desired type
		private double fromLPer100Km(String t, double lper100) {
			// The mpg and km/L formulas match toLPer100Km term for term because a relation of the
			// form y = k / x is its own inverse. So 5.880 L/100 km gives back 40 mpg US, and the
			// same stored value gives 454.609 / (5.880 × 1.609344) ≈ 48.04 mpg UK.
			if (t == null || t.isEmpty()) return 0.0;
			switch (t) {
				case "l/100km": return lper100;
				case "km/l": if (lper100 == 0) return 0.0; return 100.0 / lper100;              // kmPerL = 100 / L100
				// 100 / lper100 gives kilometres per litre, and dividing by 1.609344 turns
				// kilometres into miles; a zero consumption returns 0.0 instead of dividing by
				// zero.
				case "mi/l": if (lper100 == 0) return 0.0;           // km/L -> miles/L
					double kmPerL = 100.0 / lper100;
					return kmPerL / KM_PER_MILE;
				case "mpg_uk":                                              // miles per imperial gallon
					if (lper100 == 0) return 0.0;
					// litres per gallon * km per litre -> km per gallon, then convert km to miles
					return (L_PER_IMP_GAL * 100.0) / (lper100 * KM_PER_MILE);
				case "mpg_us":                                              // miles per US gallon
					if (lper100 == 0) return 0.0;
					return (L_PER_US_GAL * 100.0) / (lper100 * KM_PER_MILE);
				default: return 0.0;
			}
		}

		// normalize unit param names
		private String getType(String t) {
			// Spaces are removed while slashes and parentheses are kept, so "L / 100 km" becomes
			// "l/100km" and "mpg (US)" becomes "mpg(us)". A bare "mpg" is not listed, so the
			// script has to say which gallon it means.
			if (t == null) return "";
			t = t.trim().toLowerCase();
			t = t.replace(" ", "");
			switch (t) {
				case "l/100km": case "lper100km": case "litresper100km": case "litersper100km":
					return "l/100km";
				case "km/l": case "kmperlitre": case "kmperliter": case "kpl":
					return "km/l";
				case "mi/l": case "milesperlitre": case "milesperliter": case "mpl":
					return "mi/l";
				case "mpguk": case "mpg_uk": case "ukmpg": case "mpg(uk)": case "imperialmpg":
					return "mpg_uk";
				case "mpgus": case "mpg_us": case "usmpg": case "mpg(us)": case "usmpgallon":
					return "mpg_us";
				default: return "";
			}
		}

		/**
		 * The single conversion path for every to_ command: the stored value goes to L/100 km and
		 * then to the requested code, which must be one of getType's outputs such as "mpg_uk"
		 * rather than raw user text.
		 */
		private ZPENumber out(String t) {
			// convert stored (_type) value to base, then convert to requested type
			return new ZPENumber( fromLPer100Km(t, toLPer100Km(_type, _value)) );
		}

		/**
		 * Inherits the two-parameter signature from baseCommand; run parses the number first and
		 * then normalises the unit, replacing both fields on every call.
		 */
		class set_value_Command extends baseCommand
		{
			@Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent)
			{
				_value = HelperFunctions.stringToDouble( parameters.get("value").toString() );
				_type = getType( parameters.get("type").toString() );
				return _this;
			}
			@Override public String getName() { return "set_value"; }
		}

		class to_l_per_100km_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			/**
			 * Unlike the other converters, the base target also goes through out; fromLPer100Km
			 * returns the base unchanged for "l/100km", so the result equals toLPer100Km on the
			 * stored pair.
			 */
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return out("l/100km"); }
			@Override public String getName() { return "to_l_per_100km"; }
		}
		class to_km_per_litre_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return out("km/l"); }
			@Override public String getName() { return "to_km_per_litre"; }
		}
		class to_miles_per_litre_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return out("mi/l"); }
			@Override public String getName() { return "to_miles_per_litre"; }
		}
		class to_mpg_uk_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return out("mpg_uk"); }
			@Override public String getName() { return "to_mpg_uk"; }
		}
		class to_mpg_us_Command extends baseCommand
		{
			@Override public String[] getParameterNames() { return new String[]{}; }
			@Override public String[] getParameterTypes() { return new String[]{}; }
			@Override public ZPEType run(HashMap<String, ZPEType> p, ZPEObject o) { return out("mpg_us"); }
			@Override public String getName() { return "to_mpg_us"; }
		}
	}

	/**
	 * Accessor commands are inner classes of ConverterObject; each takes no arguments and returns
	 * the single converter instance built in the constructor, so repeated calls to mass hand out
	 * the same object and share its stored value.
	 */
	class mass_Command implements ZPEObjectNativeMethod
	{

		@Override
		public String[] getParameterNames() {
			return new String[]{};
		}

		@Override
		public String[] getParameterTypes() {
			return new String[]{};
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
			// Reads the outer final field, which is assigned before this command is registered and
			// so is not null when run executes.
			return _this.mass_converter;
		}

		@Override
		public int getRequiredPermissionLevel() {
			return 0;
		}

		@Override
		public String getName() {
			return "mass";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[]{9};
		}
	}

	/**
	 * Uses new String[0] where the other accessors write new String[]{}; both are empty arrays, so
	 * the declared signature is the same.
	 */
	class distance_Command implements ZPEObjectNativeMethod
	{
		@Override
		public String[] getParameterNames() {
			return new String[0];
		}

		@Override
		public String[] getParameterTypes() {
			return new String[0];
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
			// Returns the distance converter itself; on that object, set_value(123.5, "ft")
			// followed by to_metres() yields 37.6428.
			return _this.distance_converter;
		}

		@Override
		public int getRequiredPermissionLevel() {
			return 0;
		}

		@Override
		public String getName() {
			return "distance";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[]{9};
		}
	}

	/**
	 * Returns the shared temperature converter, so a to_celsius call made without a fresh
	 * set_value reuses whatever value any earlier caller stored.
	 */
	class temperature_Command implements ZPEObjectNativeMethod
	{

		@Override
		public String[] getParameterNames() {
			return new String[]{};
		}

		@Override
		public String[] getParameterTypes() {
			return new String[]{};
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
			return _this.temperature_converter;
		}

		@Override
		public int getRequiredPermissionLevel() {
			return 0;
		}

		@Override
		public String getName() {
			return "temperature";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[]{9};
		}
	}
	
	/**
	 * getName must stay "area" to match the key used in the constructor's addNativeMethod call.
	 */
	class area_Command implements ZPEObjectNativeMethod
	{

		@Override
		public String[] getParameterNames() {
			return new String[]{};
		}

		@Override
		public String[] getParameterTypes() {
			return new String[]{};
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
			return _this.area_converter;
		}

		@Override
		public int getRequiredPermissionLevel() {
			return 0;
		}

		@Override
		public String getName() {
			return "area";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[]{9};
		}
	}		
	
	/**
	 * Returns the speed converter; its state, like every child's, lives for as long as this
	 * Converter object does.
	 */
	class speed_Command implements ZPEObjectNativeMethod
	{

		@Override
		public String[] getParameterNames() {
			return new String[]{};
		}

		@Override
		public String[] getParameterTypes() {
			return new String[]{};
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
			return _this.speed_converter;
		}

		@Override
		public int getRequiredPermissionLevel() {
			return 0;
		}

		@Override
		public String getName() {
			return "speed";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[]{9};
		}
	}
			
	/**
	 * Hands back the volume converter unchanged; the script is expected to call set_value on it
	 * before any to_ method.
	 */
	class volume_Command implements ZPEObjectNativeMethod
	{

		@Override
		public String[] getParameterNames() {
			return new String[]{};
		}

		@Override
		public String[] getParameterTypes() {
			return new String[]{};
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
			return _this.volume_converter;
		}

		@Override
		public int getRequiredPermissionLevel() {
			return 0;
		}

		@Override
		public String getName() {
			return "volume";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[]{9};
		}
	}		
	
	/**
	 * Returns the energy converter created in the constructor; no new converter is built per call.
	 */
	class energy_Command implements ZPEObjectNativeMethod
	{

		@Override
		public String[] getParameterNames() {
			return new String[]{};
		}

		@Override
		public String[] getParameterTypes() {
			return new String[]{};
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
			return _this.energy_converter;
		}

		@Override
		public int getRequiredPermissionLevel() {
			return 0;
		}

		@Override
		public String getName() {
			return "energy";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[]{9};
		}
	}		
	
	/**
	 * getName returns "time", the key registered for this command in the constructor.
	 */
	class time_Command implements ZPEObjectNativeMethod
	{

		@Override
		public String[] getParameterNames() {
			return new String[]{};
		}

		@Override
		public String[] getParameterTypes() {
			return new String[]{};
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
			return _this.time_converter;
		}

		@Override
		public int getRequiredPermissionLevel() {
			return 0;
		}

		@Override
		public String getName() {
			return "time";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[]{9};
		}
	}			
	
	/**
	 * The script-visible name uses an underscore, "data_size", matching the registration key.
	 */
	class data_size_Command implements ZPEObjectNativeMethod
	{

		@Override
		public String[] getParameterNames() {
			return new String[]{};
		}

		@Override
		public String[] getParameterTypes() {
			return new String[]{};
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
			return _this.data_size_converter;
		}

		@Override
		public int getRequiredPermissionLevel() {
			return 0;
		}

		@Override
		public String getName() {
			return "data_size";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[]{9};
		}
	}				
	
	/**
	 * Returns the pressure converter; two script variables obtained through this accessor point at
	 * the same converter and share one stored value.
	 */
	class pressure_Command implements ZPEObjectNativeMethod
	{

		@Override
		public String[] getParameterNames() {
			return new String[]{};
		}

		@Override
		public String[] getParameterTypes() {
			return new String[]{};
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
			return _this.pressure_converter;
		}

		@Override
		public int getRequiredPermissionLevel() {
			return 0;
		}

		@Override
		public String getName() {
			return "pressure";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[]{9};
		}
	}			
	
	/**
	 * Returns the power converter built in the constructor, taking no parameters and needing
	 * permission level 0.
	 */
	class power_Command implements ZPEObjectNativeMethod
	{

		@Override
		public String[] getParameterNames() {
			return new String[]{};
		}

		@Override
		public String[] getParameterTypes() {
			return new String[]{};
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
			return _this.power_converter;
		}

		@Override
		public int getRequiredPermissionLevel() {
			return 0;
		}

		@Override
		public String getName() {
			return "power";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[]{9};
		}
	}			
	
	/**
	 * Returns the angle converter; its getType accepts the degree sign as well as spelled-out
	 * units.
	 */
	class angle_Command implements ZPEObjectNativeMethod
	{

		@Override
		public String[] getParameterNames() {
			return new String[]{};
		}

		@Override
		public String[] getParameterTypes() {
			return new String[]{};
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
			return _this.angle_converter;
		}

		@Override
		public int getRequiredPermissionLevel() {
			return 0;
		}

		@Override
		public String getName() {
			return "angle";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[]{9};
		}
	}			
	
	/**
	 * Returns a FrequencyConverterObject, which is a ZPEStructure but not an
	 * AbstractUnitConverter; run's declared ZPEType return type accepts it all the same.
	 */
	class frequency_Command implements ZPEObjectNativeMethod
	{

		@Override
		public String[] getParameterNames() {
			return new String[]{};
		}

		@Override
		public String[] getParameterTypes() {
			return new String[]{};
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
			return _this.frequency_converter;
		}

		@Override
		public int getRequiredPermissionLevel() {
			return 0;
		}

		@Override
		public String getName() {
			return "frequency";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[]{9};
		}
	}			
	
	/**
	 * Returns the fuel economy converter, which, like the frequency one, carries its own set_value
	 * rather than the shared one.
	 */
	class fuel_Command implements ZPEObjectNativeMethod
	{

		@Override
		public String[] getParameterNames() {
			return new String[]{};
		}

		@Override
		public String[] getParameterTypes() {
			return new String[]{};
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
			return _this.fuel_converter;
		}

		@Override
		public int getRequiredPermissionLevel() {
			return 0;
		}

		@Override
		public String getName() {
			return "fuel";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[]{9};
		}
	}					
}
