package com.gitlab.peldetro;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body sent to and echoed by the backend's endpoints; a JSON mapper reads it through the no-args
 * constructor and setters.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Dto {
    /**
     * Fields map to the JSON keys "number" and "text" that the echo endpoints read and write.
     */
    private int number;
    private String text;
}
