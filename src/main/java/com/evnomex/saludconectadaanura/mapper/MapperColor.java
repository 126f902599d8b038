/*
 * Maps a named health measurement and its numeric value to a hex color string. It returns an empty
 * string when the value is the -1 marker or the key has no case. calcularColor is the only public
 * entry: it switches on the key and hands the value to one private threshold method, and several
 * keys share a method. Each threshold method tests half-open ranges [low, high) in order and
 * returns one of the five shared color fields. Its final return catches values above the last
 * range and any value that failed every earlier test, such as NaN or a negative other than -1.
 */
package com.evnomex.saludconectadaanura.mapper;

public class MapperColor {

    /**
     * These five fields are the only values the threshold methods return, so changing one recolors
     * every metric that uses it.
     */
    private static String rojo = "#fe4651";
    private static String rojoClaro = "#ff8389";
    private static String amarillo = "#fbe289";
    private static String verdeClaro = "#5ce6b9";
    private static String verde = "#02e394";

    /**
     * Precondition: value must be non-null, because comparing it with -1 unboxes the Float and a
     * null throws NullPointerException. A null key likewise throws from the String switch.
     */
    public static String calcularColor(String key, Float value) {
        if (value == -1) {
            return "";
        }
        // Keys match exactly and case-sensitively: calcularColor("pulso", 72f) reaches
        // getColorPulso and returns verde, while "Pulso" falls to default and returns an empty
        // string.
        switch (key) {
            case "pulso":
                return getColorPulso(value);
            case "imc":
                return getColorIMC(value);
            case "tension_diastolica":
                return getColorTensionDiastolica(value);
            case "tension_sistolica":
                return getColorTensionSistolica(value);
            case "estres":
                return getColorEstres(value);
            case "riesgo_infarto":
                return getColorRiesgoInfarto(value);
            case "riesgo_avc":
                return getColorRiesgoAVC(value);
            case "riesgo_cardiovascular":
                return getColorCardio(value);
            case "forma_corporal":
                return getColorFormaCorporal(value);
            case "hrv":
                return getColorGeneralSalud(value);
            case "cintura_estatura":
                return getColorCinturaEstatura(value);
            case "capacidad_vascular":
                return getColorCapacityVascular(value);
            case "frecuencia_respiratoria":
                return getColorFrecuenciaRespiratoria(value);
            // These three keys share the 20-point bands of getColorAnsiedad, so a value of 45
            // returns amarillo for any of them.
            case "ansiedad":
            case "depresion":
            case "indice_general_salud":
                return getColorAnsiedad(value);
            // All seven risk keys share one percentage scale; for instance, 30 lands in the 25 to
            // 45 band and returns verdeClaro.
            case "riesgo_glucosa_sangre":
            case "riesgo_hipertension":
            case "riesgo_higado_graso":
            case "riesgo_diabetes2":
            case "riesgo_hipertrigliceridemia":
            case "riesgo_hipercolesterolemia":
            case "riesgo_hemoglobina":
                return getColorPorcentajeOtro(value);
            case "trabajo_cardiaco":
                return getColorPorcentaje(value);
            // On this scale low is bad: 1.0 returns rojo and 4.6 returns verde.
            case "vital_score":
            case "physical_score":
            case "mental_score":
            case "risk_score":
            case "physio_score":
                return getColorScores(value);
            default:
                return "";
        }
    }

    /**
     * Two-way split: only 60 up to but not including 100 is verde, while 100 or 59.9 returns
     * amarillo.
     */
    private static String getColorPulso(Float value) {
        if (value >= 60 && value < 100) {
            return verde;
        }
        return amarillo;
    }

    private static String getColorFrecuenciaRespiratoria(Float value) {
        if (value >= 12 && value < 25) {
            return verde;
        }
        return amarillo;
    }

    /**
     * Each test checks its own lower bound, so a negative value other than -1 passes none of them
     * and falls to rojo, as does any value of 20 or more.
     */
    private static String getColorCardio(Float value) {
        if (value >= 0 && value < 5) {
            return verde;
        } else if (value >= 5 && value < 7.25) {
            return verdeClaro;
        } else if (value >= 7.25 && value < 10) {
            return amarillo;
        } else if (value >= 10 && value < 20) {
            return rojoClaro;
        }
        return rojo;
    }

    /**
     * Bands are one unit wide from 0 to 5: 3.5 returns amarillo, and 5 or more returns rojo.
     */
    private static String getColorEstres(Float value) {
        if (value >= 0 && value < 2) {
            return verde;
        } else if (value >= 2 && value < 3) {
            return verdeClaro;
        } else if (value >= 3 && value < 4) {
            return amarillo;
        } else if (value >= 4 && value < 5) {
            return rojoClaro;
        }
        return rojo;
    }

    /**
     * Reversed scale used for the hrv key: 20 sits in the 16.4 to 35.5 band and returns amarillo,
     * and 51.5 or more returns verde.
     */
    private static String getColorGeneralSalud(Float value) {
        if (value >= 0 && value < 10.80) {
            return rojo;
        } else if (value >= 10.80 && value < 16.4) {
            return rojoClaro;
        } else if (value >= 16.4 && value < 35.5) {
            return amarillo;
        } else if (value >= 35.5 && value < 51.5) {
            return verdeClaro;
        }
        return verde;
    }

    /**
     * Amarillo appears on both sides of verde: below 43, and again from 53 to 58.
     */
    private static String getColorCinturaEstatura(Float value) {
        if (value >= 0 && value < 43) {
            return amarillo;
        } else if (value >= 43 && value < 53) {
            return verde;
        } else if (value >= 53 && value < 58) {
            return amarillo;
        } else if (value >= 58 && value < 63) {
            return rojoClaro;
        }
        return rojo;
    }

    private static String getColorCapacityVascular(Float value) {
        if (value >= 0 && value < 0.79) {
            return rojo;
        } else if (value >= 0.79 && value < 1.12) {
            return rojoClaro;
        } else if (value >= 1.12 && value < 1.78) {
            return amarillo;
        } else if (value >= 1.78 && value < 2.11) {
            return verdeClaro;
        }
        return verde;
    }

    private static String getColorPorcentajeOtro(Float value) {
        if (value >= 0 && value < 25) {
            return verde;
        } else if (value >= 25 && value < 45) {
            return verdeClaro;
        } else if (value >= 45 && value < 55) {
            return amarillo;
        } else if (value >= 55 && value < 77.5) {
            return rojoClaro;
        }
        return rojo;
    }

    private static String getColorFormaCorporal(Float value) {
        if (value >= 0 && value < 7.1) {
            return verde;
        } else if (value >= 7.1 && value < 7.6) {
            return verdeClaro;
        } else if (value >= 7.6 && value < 8.6) {
            return amarillo;
        } else if (value >= 8.6 && value < 9.1) {
            return rojoClaro;
        }
        return rojo;
    }

    /**
     * The Float is widened to double before it is compared with these double literals, so 3.8f is
     * slightly below 3.8 and returns verde. Likewise 4.0 returns amarillo, and anything from 4.18
     * up returns rojo.
     */
    private static String getColorPorcentaje(Float value) {
        if (value >= 0 && value < 3.8) {
            return verde;
        } else if (value >= 3.8 && value < 3.9) {
            return verdeClaro;
        } else if (value >= 3.9 && value < 4.08) {
            return amarillo;
        } else if (value >= 4.07 && value < 4.18) {
            return rojoClaro;
        }
        return rojo;
    }

    private static String getColorScores(Float value) {
        if (value >= 0 && value < 1.5) {
            return rojo;
        } else if (value >= 1.5 && value < 2.5) {
            return rojoClaro;
        } else if (value >= 2.5 && value < 3.5) {
            return amarillo;
        } else if (value >= 3.5 && value < 4.5) {
            return verdeClaro;
        }
        return verde;
    }

    /**
     * Five equal 20-point bands, with 80 and above returning rojo.
     */
    private static String getColorAnsiedad(Float value) {
        if (value >= 0 && value < 20) {
            return verde;
        } else if (value >= 20 && value < 40) {
            return verdeClaro;
        } else if (value >= 40 && value < 60) {
            return amarillo;
        } else if (value >= 60 && value < 80) {
            return rojoClaro;
        }
        return rojo;
    }

    /**
     * A value of 5 falls in the 4.79 to 6.6 band and returns amarillo; 13.2 or more returns rojo.
     */
    private static String getColorRiesgoAVC(Float value) {
        if (value >= 0 && value < 3.3) {
            return verde;
        } else if (value >= 3.3 && value < 4.79) {
            return verdeClaro;
        } else if (value >= 4.79 && value < 6.6) {
            return amarillo;
        } else if (value >= 6.6 && value < 13.2) {
            return rojoClaro;
        }
        return rojo;
    }

    private static String getColorRiesgoInfarto(Float value) {
        if (value >= 0 && value < 1.65) {
            return verde;
        } else if (value >= 1.65 && value < 2.39) {
            return verdeClaro;
        } else if (value >= 2.39 && value < 3.3) {
            return amarillo;
        } else if (value >= 3.3 && value < 6.6) {
            return rojoClaro;
        }
        return rojo;
    }

    /**
     * Because && binds tighter than ||, the first test is two separate ranges: below 18.5, and 25
     * to 30. Both return amarillo; 32 returns rojoClaro and 35 or more returns rojo.
     */
    private static String getColorIMC(Float value) {
        if (value >= 0 && value < 18.5 || value >= 25 && value < 30) {
            return amarillo;
        } else if (value >= 18.5 && value < 25) {
            return verde;
        } else if (value >= 30 && value < 35) {
            return rojoClaro;
        }
        return rojo;
    }

    /**
     * The 120 to 130 band does not overlap the 90 to 120 band, so testing it first does not change
     * any result. Both 135 and 85 return amarillo, and 140 or more returns rojo.
     */
    private static String getColorTensionSistolica(Float value) {
        if (value >= 120 && value < 130) {
            return verdeClaro;
        } else if (value >= 90 && value < 120) {
            return verde;
        } else if ((value >= 0 && value < 90) || (value >= 130 && value < 140)) {
            return amarillo;
        }
        return rojo;
    }

    /**
     * Same layout as the systolic method, shifted lower: 75 returns verdeClaro, 65 verde, 85
     * amarillo, and 90 or more rojo.
     */
    private static String getColorTensionDiastolica(Float value) {
        if (value >= 70 && value < 80) {
            return verdeClaro;
        } else if (value >= 60 && value < 70) {
            return verde;
        } else if ((value >= 0 && value < 60) || (value >= 80 && value < 90)) {
            return amarillo;
        }
        return rojo;
    }
}
