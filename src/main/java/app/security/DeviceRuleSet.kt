package app.security

import android.os.Build
import java.io.File
import java.util.Scanner
import org.json.JSONException
import org.json.JSONObject

/**
 * Fixed table of device rules. Each entry sets only some criteria, and the tag is carried along
 * for callers without affecting matching. Several entries share one tag, so a device may match
 * more than one entry with the same tag.
 */
class DeviceRuleSet {
    val rules: List<DeviceRule> = listOf(
        DeviceRule(
            device = StringCodec.decode("E9F482ED03BFE50E"),
            tag = StringCodec.decode("C2F68FA132A7EB054C66")
        ),
        DeviceRule(
            release = StringCodec.decode("BBB7C6AF50"),
            product = StringCodec.decode("EBF698E60EAEAA2C406CA5E2067F"),
            tag = StringCodec.decode("C2F68FA132A7EB054C66")
        ),
        DeviceRule(
            release = StringCodec.decode("BBB7C6AF50"),
            device = StringCodec.decode("FFED96F350A7FE19"),
            tag = StringCodec.decode("C2F68FA132A7EB054C66")
        ),
        DeviceRule(
            abis = StringCodec.decode("F4A1C1"),
            model = StringCodec.decode("DFD4DAC65BFDBF32"),
            tag = StringCodec.decode("C2F68FA132A7EB054C66")
        ),
        DeviceRule(
            release = StringCodec.decode("BBB7C6AF50"),
            product = StringCodec.decode("C0DEBAAC34F8BA4C62"),
            tag = StringCodec.decode("C2F68FA132A7EB054C66")
        ),
        DeviceRule(
            release = StringCodec.decode("BBB7C6AF50"),
            product = StringCodec.decode("DBCEA8C852FBBB38"),
            tag = StringCodec.decode("C2F68FA132A7EB054C66")
        ),
        DeviceRule(
            release = StringCodec.decode("BBB7C6AF50"),
            model = StringCodec.decode("DFD4DAC65BF3BB4C"),
            tag = StringCodec.decode("C2F68FA132A7EB054C66")
        ),
        DeviceRule(
            release = StringCodec.decode("BBB7C6AF50"),
            model = StringCodec.decode("DFD4DAC65BFCB932"),
            tag = StringCodec.decode("C2F68FA132A7EB054C66")
        ),
        DeviceRule(
            abis = StringCodec.decode("F4A1C1"),
            model = StringCodec.decode("DFD4DAC65BFEBF32"),
            tag = StringCodec.decode("C2F68FA132A7EB054C66")
        ),
        DeviceRule(
            abis = StringCodec.decode("F4A1C1"),
            model = StringCodec.decode("DFD4DAC65BFCBC32"),
            tag = StringCodec.decode("C2F68FA132A7EB054C66")
        ),
        DeviceRule(
            abis = StringCodec.decode("F4A1C1"),
            model = StringCodec.decode("DFD4DAC65BFCBD32"),
            tag = StringCodec.decode("C2F68FA132A7EB054C66")
        ),
        DeviceRule(
            abis = StringCodec.decode("F4A1C1"),
            model = StringCodec.decode("DFD4DAC65BF3B232"),
            tag = StringCodec.decode("C2F68FA132A7EB054C66")
        ),
        DeviceRule(
            abis = StringCodec.decode("F4A1C1"),
            model = StringCodec.decode("DFD4DAC05AFBBF32"),
            tag = StringCodec.decode("CEF582E431BFEB1F4267")
        ),
        DeviceRule(
            abis = StringCodec.decode("F4A1C1"),
            model = StringCodec.decode("DFD6DAB15381"),
            tag = StringCodec.decode("CEF582E431BFEB1F4267")
        ),
        DeviceRule(
            abis = StringCodec.decode("F4A1C1"),
            model = StringCodec.decode("DFD4DAC65BFEBF3A"),
            tag = StringCodec.decode("CEF582E431BFEB1F4267")
        ),
        DeviceRule(
            abis = StringCodec.decode("F4A1C1"),
            model = StringCodec.decode("DFD4DAC65BF2B23E"),
            tag = StringCodec.decode("CEF582E431BFEB1F4267")
        ),
        DeviceRule(
            abis = StringCodec.decode("F4A1C1"),
            model = StringCodec.decode("DFDAB0B150"),
            tag = StringCodec.decode("CEF582E431BFEB1F4267")
        ),
        DeviceRule(
            abis = StringCodec.decode("F4A1C1"),
            model = StringCodec.decode("DFD4DAC65BFCBD3E"),
            tag = StringCodec.decode("CEF582E431BFEB1F4267")
        ),
        DeviceRule(
            abis = StringCodec.decode("F4A1C1"),
            model = StringCodec.decode("DFD4DAC65BFCB93A"),
            tag = StringCodec.decode("CEF582E431BFEB1F4267")
        ),
        DeviceRule(
            abis = StringCodec.decode("F4A1C1"),
            model = StringCodec.decode("C7DBC5B152FA"),
            tag = StringCodec.decode("CEF582E431BFEB1F4267")
        ),
        DeviceRule(
            abis = StringCodec.decode("F4A1C1"),
            model = StringCodec.decode("C3D7B2D12E9ED95C6821F0BE16"),
            tag = StringCodec.decode("CEF582E431BFEB1F4267")
        ),
        DeviceRule(
            abis = StringCodec.decode("F4A1C1"),
            model = StringCodec.decode("C3D7B2D12E9ED95C6827F0BF16"),
            tag = StringCodec.decode("CEF582E431BFEB1F4267")
        ),
        DeviceRule(
            abis = StringCodec.decode("F4A1C1"),
            model = StringCodec.decode("C0DEDAC95BF8BA"),
            tag = StringCodec.decode("CEF582E431BFEB1F4267")
        ),
        DeviceRule(
            abis = StringCodec.decode("F4A1C1"),
            model = StringCodec.decode("DCD0AFC42EEBB85C7158"),
            tag = StringCodec.decode("CEF582E431BFEB1F4267")
        ),
        DeviceRule(
            abis = StringCodec.decode("F4A1C1"),
            model = StringCodec.decode("CDCAA2D23D91BA4D7850"),
            tag = StringCodec.decode("CEF582E431BFEB1F4267")
        ),
        DeviceRule(
            hardware = StringCodec.decode("FDFA98EC"),
            properties = StringCodec.decode("CBFC99F40BA5EF354760A5E2"),
            tag = StringCodec.decode("F9F793E404A2E4194D")
        ),
        DeviceRule(
            hardware = StringCodec.decode("FDFA98EC"),
            properties = StringCodec.decode("CDEC83E907A5FE154A558DCA"),
            tag = StringCodec.decode("F9F793E404A2E4194D")
        ),
        DeviceRule(
            hardware = StringCodec.decode("E9E18EEF0DB8"),
            properties = StringCodec.decode("CBFC99F40BA5EF354760A5E2"),
            tag = StringCodec.decode("F9F793E404A2E4194D")
        ),
        DeviceRule(
            hardware = StringCodec.decode("E9E18EEF0DB8"),
            properties = StringCodec.decode("CDEC83E907A5FE154A558DCA"),
            tag = StringCodec.decode("F9F793E404A2E4194D")
        ),
        DeviceRule(
            board = StringCodec.decode("E9E18EEF0DB8"),
            properties = StringCodec.decode("CBFC99F40BA5EF354760A5E2"),
            tag = StringCodec.decode("F9F793E404A2E4194D")
        ),
        DeviceRule(
            board = StringCodec.decode("E9E18EEF0DB8"),
            properties = StringCodec.decode("CDEC83E907A5FE154A558DCA"),
            tag = StringCodec.decode("F9F793E404A2E4194D")
        )
    )

    /**
     * Returns every rule whose set criteria all hold on this device, in table order. An empty list
     * means nothing matched. Each call runs matches() on every rule and so recounts their
     * matchCount.
     */
    fun matchingRules(): List<DeviceRule> {
        return rules.filter { it.matches() }
    }

    /**
     * Criteria left null are ignored. A rule with none set has ruleCount 0 and always matches.
     */
    class DeviceRule(
        val product: String? = null,
        val hardware: String? = null,
        val board: String? = null,
        val abis: String? = null,
        val device: String? = null,
        val model: String? = null,
        val release: String? = null,
        val properties: String? = null,
        var tag: String? = null
    ) {
        /**
         * Fixed at construction from the criteria passed in, so it is the number of checks
         * matches() must pass.
         */
        val ruleCount: Int
        /**
         * Reset at the start of each call to matches(), so it counts that call's passes only.
         */
        var matchCount = 0

        init {
            // Uses the constructor values, which are final except tag. Tag is not counted, so
            // changing it later leaves ruleCount unchanged.
            ruleCount = countRules()
        }

        // A rule matches only when every criterion it sets matches.
        fun matches(): Boolean {
            // Each criterion that is set and holds adds one. A rule with model and abis set needs
            // both to pass to reach ruleCount 2. The checks mix substring matching (product,
            // hardware, board, abis, properties) with exact equality (device, model, release).
            matchCount = 0
            if (product != null && matchesProduct(product)) matchCount++
            if (hardware != null && matchesHardware(hardware)) matchCount++
            if (board != null && matchesBoard(board)) matchCount++
            if (abis != null && matchesAbis(abis)) matchCount++
            if (device != null && matchesDevice(device)) matchCount++
            if (model != null && matchesModel(model)) matchCount++
            if (release != null && matchesRelease(release)) matchCount++
            if (properties != null && matchesProperties(properties)) matchCount++

            return matchCount == ruleCount
        }

        /**
         * Counts the set criteria in the same order and with the same null tests as matches(). A
         * criterion added to one must be added to the other, or the totals drift apart.
         */
        fun countRules(): Int {
            var count = 0
            if (product != null) count++
            if (hardware != null) count++
            if (board != null) count++
            if (abis != null) count++
            if (device != null) count++
            if (model != null) count++
            if (release != null) count++
            if (properties != null) count++
            return count
        }

        /**
         * Substring test, so the value matches anywhere inside Build.PRODUCT.
         */
        fun matchesProduct(value: String): Boolean {
            try {
                // The null check keeps contains() from running on a missing field. A null field
                // counts as no match.
                if (Build.PRODUCT != null)
                    return Build.PRODUCT.contains(value)
            } catch (er: NoSuchFieldError) {
                // The decoded strings are discarded. A missing field always ends in false.
                StringCodec.decode("C2F6A4F401A3CC154C78A4CB543FF7B9")
                StringCodec.decodeBytes(StringCodec.fromHex("C9EB85EE10EBFD144078A5AE472EFBAE3D3A2C3BD89D3DF07591FEAB574F00A4D9DAA3A104A2EF104D"))
            }

            return false
        }

        /**
         * Substring test against Build.HARDWARE. A null field or a missing field counts as no
         * match.
         */
        fun matchesHardware(value: String): Boolean {
            try {
                if (Build.HARDWARE != null)
                    return Build.HARDWARE.contains(value)
            } catch (er: NoSuchFieldError) {
                StringCodec.decode("C2F6A4F401A3CC154C78A4CB543FF7B9")
                StringCodec.decodeBytes(StringCodec.fromHex("C9EB85EE10EBFD144078A5AE472EFBAE3D3A2C3BD89D3DF07591FEAB4F5C1DA4DBD8A5C442ADE3194570"))
            }

            return false
        }

        /**
         * Substring test against Build.BOARD, handled the same way as hardware.
         */
        fun matchesBoard(value: String): Boolean {
            try {
                if (Build.BOARD != null)
                    return Build.BOARD.contains(value)
            } catch (er: NoSuchFieldError) {
                StringCodec.decode("C2F6A4F401A3CC154C78A4CB543FF7B9")
                StringCodec.decodeBytes(StringCodec.fromHex("C9EB85EE10EBFD144078A5AE472EFBAE3D3A2C3BD89D3DF07591FEAB45520EB2C8B991E807A7EE"))
            }

            return false
        }

        /**
         * SUPPORTED_ABIS is an array, so contains() here means an exact equality with one element,
         * not a substring test.
         */
        fun matchesAbis(value: String): Boolean {
            try {
                if (Build.SUPPORTED_ABIS != null)
                    return Build.SUPPORTED_ABIS.contains(value)
            } catch (er: NoSuchFieldError) {
                StringCodec.decode("C2F6A4F401A3CC154C78A4CB543FF7B9")
                StringCodec.decodeBytes(StringCodec.fromHex("C9EB85EE10EBFD144078A5AE472EFBAE3D3A2C3BD89D3DF07591FEAB54481FB0C3CBA3C42694CB3E6047E0E84F28F4AF"))
            }

            return false
        }

        /**
         * Exact, case-sensitive comparison with Build.DEVICE. A null device field never equals the
         * non-null value.
         */
        fun matchesDevice(value: String): Boolean {
            try {
                return value == Build.DEVICE
            } catch (er: NoSuchFieldError) {
                StringCodec.decode("C2F6A4F401A3CC154C78A4CB543FF7B9")
                StringCodec.decodeBytes(StringCodec.fromHex("C9EB85EE10EBFD144078A5AE472EFBAE3D3A2C3BD89D3DF07591FEAB435819A9CFDCD7E70BAEE618"))
            }

            return false
        }

        /**
         * Exact comparison with Build.MODEL. Near-identical model strings in the table are
         * separate rules for this reason.
         */
        fun matchesModel(value: String): Boolean {
            try {
                return value == Build.MODEL
            } catch (er: NoSuchFieldError) {
                StringCodec.decode("C2F6A4F401A3CC154C78A4CB543FF7B9")
                StringCodec.decodeBytes(StringCodec.fromHex("C9EB85EE10EBFD144078A5AE472EFBAE3D3A2C3BD89D3DF07591FEAB4A520BA5C0B991E807A7EE"))
            }

            return false
        }

        /**
         * Exact comparison with the release string, so a value with an extra minor version does
         * not match.
         */
        fun matchesRelease(value: String): Boolean {
            try {
                return Build.VERSION.RELEASE == value
            } catch (er: NoSuchFieldError) {
                StringCodec.decode("C2F6A4F401A3CC154C78A4CB543FF7B9")
                StringCodec.decodeBytes(StringCodec.fromHex("C9EB85EE10EBFD144078A5AE472EFBAE3D3A2C3BD89D3DF07591FEAB51581DB3C5D6B9AF308EC639684785AE4024FDA72A"))
            }

            return false
        }

        /**
         * Parses the file line by line. Only the first two pieces of each split count, and
         * anything after a second separator is dropped.
         */
        fun readProperties(): Map<String, String> {
            // Any failure keeps the entries parsed before it. A missing file yields an empty map.
            val props = mapOf<String, String>().toMutableMap()

            try {
                Scanner(File(StringCodec.decode("A3E985EE01E4E90C5C7DAEE849"))).use { scanner ->
                    while (scanner.hasNextLine()) {
                        val line = scanner.nextLine()

                        // A line without the separator gives one piece and is skipped.
                        val pair = line.split(separator)
                        if (pair.size > 1)
                            // Both sides are trimmed of spaces and control characters. A key that
                            // appears twice keeps its last value.
                            props[pair[0].trim { it <= ' ' }] = pair[1].trim { it <= ' ' }
                    }
                }
            } catch (ex: Exception) {
                // unreadable file: return what was read so far
            }

            return props
        }

        /**
         * Reads the file again on every call. Nothing is cached between rules.
         */
        fun matchesProperties(value: String): Boolean {
            val props = readProperties()

            // Matches when any of the three keys holds a value containing the given one. An absent
            // key counts as false rather than failing.
            return props[StringCodec.decode("C4F885E515AAF819")]?.contains(value) == true ||
                    props[platformKey]?.contains(value) == true ||
                    props[vendorKey]?.contains(value) == true
        }

        /**
         * Exports only the criteria that are set. Tag, ruleCount and matchCount are left out.
         */
        fun toJson(): JSONObject {
            val o = JSONObject()

            // If a put fails, the object keeps the fields added before it.
            try {
                if (product != null)
                    o.put(StringCodec.decode("FCEB98E517A8FE"), product)
                if (hardware != null)
                    o.put(StringCodec.decode("E4F885E515AAF819"), hardware)
                if (board != null)
                    o.put(StringCodec.decode("EEF696F306"), board)
                if (abis != null)
                    o.put(StringCodec.decode("EFE982C000A2"), abis)
                if (device != null)
                    o.put(StringCodec.decode("E8FC81E801AE"), device)
                if (model != null)
                    o.put(StringCodec.decode("E1F693E40E"), model)
                if (release != null)
                    o.put(StringCodec.decode("FEFC9BE403B8EF"), release)
                if (properties != null)
                    o.put(StringCodec.decode("EFE982D707A5EE135B"), properties)
            } catch (e: JSONException) {
                // keep the fields added so far
            }

            return o
        }

        /**
         * Decoded once when the class loads. Several of these hold the same encoded text as the
         * literals used in matchesProperties, readProperties and toJson.
         */
        companion object {
            @JvmField val propertiesKey = StringCodec.decode("EFE982D707A5EE135B")
            @JvmField val propertiesPath = StringCodec.decodeBytes(StringCodec.fromHex("A3E985EE01E4E90C5C7DAEE849"))
            @JvmField val separator = StringCodec.decodeBytes(StringCodec.fromHex("B6B9"))

            @JvmField val platformKey = StringCodec.decodeBytes(StringCodec.fromHex("E1F693E40EEBE41D4471"))
            @JvmField val vendorKey = StringCodec.decodeBytes(StringCodec.fromHex("FAFC99E50DB9D5154D"))
            @JvmField val primaryKey = StringCodec.decodeBytes(StringCodec.fromHex("C4F885E515AAF819"))

            @JvmField val productKey = StringCodec.decodeBytes(StringCodec.fromHex("FCEB98E517A8FE"))
            @JvmField val hardwareKey = StringCodec.decodeBytes(StringCodec.fromHex("E4F885E515AAF819"))
            @JvmField val boardKey = StringCodec.decodeBytes(StringCodec.fromHex("EEF696F306"))
            @JvmField val abisKey = StringCodec.decodeBytes(StringCodec.fromHex("EFE982C000A2"))
            @JvmField val deviceKey = StringCodec.decodeBytes(StringCodec.fromHex("E8FC81E801AE"))
            @JvmField val modelKey = StringCodec.decodeBytes(StringCodec.fromHex("E1F693E40E"))
            @JvmField val releaseKey = StringCodec.decodeBytes(StringCodec.fromHex("FEFC9BE403B8EF"))
        }
    }
}
