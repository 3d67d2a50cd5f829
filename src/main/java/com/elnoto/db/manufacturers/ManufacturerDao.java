package com.elnoto.db.manufacturers;

import com.elnoto.libraries.types.MacAddress;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;

import org.apache.commons.lang3.StringUtils;

/**
 * The makers of the devices this agent recognises, by the OUI prefix of their MAC addresses (the resource manufacturers.csv).
 */
@ApplicationScoped
public class ManufacturerDao {
	private final Map<String, Manufacturer> manufacturers = new HashMap<>();

	@PostConstruct
	private void load() {
		try(BufferedReader reader = new BufferedReader(new InputStreamReader(ManufacturerDao.class.getResourceAsStream("/manufacturers.csv"), StandardCharsets.UTF_8))) {
			// Lines starting with # are skipped. Every other line needs at least three fields, and
			// a later line with the same prefix replaces the earlier one.
			reader.lines()
					.filter(line -> !line.startsWith("#"))
					.map(line -> line.split(","))
					.forEach(fields -> manufacturers.put(fields[0].toUpperCase(), new Manufacturer(fields[1], fields[2])));
		} catch(IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * @return the maker of the MAC address, or null when it is not known
	 */
	public Manufacturer getManufacturer(MacAddress mac) {
		// The first 8 characters of the normalised address, e.g. "aa-bb-cc-11-22-33" gives
		// "AA:BB:CC". CSV keys must use this colon form.
		return manufacturers.get(StringUtils.left(mac.toString(), 8));
	}
}
