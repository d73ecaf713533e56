// Stand-in for ML Kit's Chinese recogniser options: names the tesseract languages to read.
package com.google.mlkit.vision.text.chinese

class ChineseTextRecognizerOptions private constructor(val languages: String) {
    class Builder {
        fun build(): ChineseTextRecognizerOptions = ChineseTextRecognizerOptions("chi_sim+eng")
    }
}
