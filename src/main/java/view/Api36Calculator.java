package view;

/** Insets on API 36, as LegacyCalculator. */
public class Api36Calculator extends LegacyCalculator {
}
